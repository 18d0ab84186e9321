/*
 * Tests MuiltThreadPool built from the CfgMultiThreadPool configuration: routing by region code,
 * the fallback to pool 0, refusal past a queue threshold, the error codes of failed submits, and
 * the summed load figures. Each test gets a freshly started pool, and stop shuts it down
 * afterwards.
 */
package com.ai.aif.csf.thread.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.config.server.thread.CfgMultiThreadPool;
import com.ai.aif.csf.configure.factory.XConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MuiltThreadPoolTest {
	
	private MuiltThreadPool pool;
	
	@Before
	public void start() throws Exception {
		pool = MuiltThreadPool.Factory.newPool(XConfig.get(CfgMultiThreadPool.class));
		pool.doStart();
	}
	
	@After
	public void stop() {
		pool.shutdown(5, TimeUnit.SECONDS);
	}
	
	@Test
	public void routesByRegionAndFallsBackToPoolZero() throws Exception {
		RecordingTask task = new RecordingTask("svcA", region("1"), null);
		// Region "1" selects the pool whose thread name is grp1, so its first worker is expected
		// to be named grp1-1.
		assertEquals("grp1-1", pool.submit(task).get().get("thread"));
		assertEquals(MuiltPoolTask.TaskState.COMMITED, task.state);
		
		// Null system parameters carry no region code, so pool 0 is expected.
		RecordingTask noSys = new RecordingTask("svcA", null, null);
		assertTrue(((String) pool.submit(noSys).get().get("thread")).startsWith("grp0-"));
	}
	
	@Test
	public void rejectsPastQueueThreshold() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		RecordingTask busy = new RecordingTask("svcA", region("3"), release);
		pool.submit(busy);
		// Waiting until the first task runs forces the second into the queue, and the test expects
		// that to make the pool busy and to refuse a third task.
		busy.started.await(5, TimeUnit.SECONDS);
		pool.submit(new RecordingTask("svcA", region("3"), null));
		assertTrue(pool.isBusy());
		
		RecordingTask rejected = new RecordingTask("svcA", region("3"), null);
		assertError(CsfError.SERVER_THREAD_POOL_REJECT_ERROR, rejected);
		assertEquals(MuiltPoolTask.TaskState.COMMIT_EXCEPTION, rejected.state);
		// A refused task is expected to be destroyed as well as marked COMMIT_EXCEPTION.
		assertNull(rejected.sys());
		release.countDown();
	}
	
	@Test
	public void unknownPoolAndOtherFailures() throws Exception {
		assertError(CsfError.SERVER_THREAD_POOL_CONFIG_ERROR, new RecordingTask("svcA", region("9"), null));
		
		// An Integer region code in place of a String is expected to fail as a submit error, not a
		// configuration error.
		RecordingTask badRegion = new RecordingTask("svcA", region(Integer.valueOf(1)), null);
		assertError(CsfError.SERVER_THREAD_POOL_SUBMIT_ERROR, badRegion);
		assertEquals(MuiltPoolTask.TaskState.COMMIT_EXCEPTION, badRegion.state);
	}
	
	@Test
	public void loadFiguresAndShutdown() throws Exception {
		int defaults = Runtime.getRuntime().availableProcessors() * 2;
		// Expected to be the sum of the five pools' maximum thread counts, with pool 0 taking
		// twice the processor count; on 4 processors that is 8 + 4 + 2 + 1 + 8 = 23.
		assertEquals(defaults + 4 + 2 + 1 + 8, pool.getTotalThreadCount());
		assertEquals(10 + 8 + 10 + 2 + 10, pool.getTotalQueueSize());
		assertEquals(0, pool.getQueueSize());
		assertFalse(pool.isBusy());
		
		pool.shutdown(5, TimeUnit.SECONDS);
		assertError(CsfError.SERVER_THREAD_POOL_REJECT_ERROR, new RecordingTask("svcA", region("1"), null));
	}
	
	private static Map region(Object code) {
		Map sys = new HashMap();
		sys.put(ThreadPoolKeySelector.OP_REGION_CODE, code);
		return sys;
	}
	
	/**
	 * fail throws AssertionError, which the catch does not take, so a submit that succeeds fails
	 * the test.
	 */
	private void assertError(CsfError error, MuiltPoolTask task) {
		try {
			pool.submit(task);
			fail("expected " + error);
		} catch (CsfException e) {
			assertEquals(error.code(), e.getExceptionCode());
		}
	}
	
	static class RecordingTask extends MuiltPoolTask {
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release;
		/**
		 * Shadows the base class's private state so the test can read what the pool set.
		 */
		volatile TaskState state;
		
		RecordingTask(String taskKey, Map sys, CountDownLatch release) {
			super(taskKey, new HashMap(), sys);
			this.release = release;
		}
		
		@Override
		public void changeState(TaskState state) {
			this.state = state;
			super.changeState(state);
		}
		
		@Override
		public Map call() throws Exception {
			started.countDown();
			if (release != null) {
				release.await(5, TimeUnit.SECONDS);
			}
			Map result = new HashMap();
			result.put("thread", Thread.currentThread().getName());
			return result;
		}
	}
}
