/*
 * Covers the metrics stream in two ways. End to end, tasks run in the pool of region "2", named
 * grp2, and its window totals are expected on System.err once shutdown closes the stream.
 * Directly, the test checks the bucket functions that add events into a float array and turn
 * summed percents into averages.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.csf.config.server.thread.CfgMultiThreadPool;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.thread.pool.MuiltPoolTask;
import com.ai.aif.csf.thread.pool.MuiltThreadPool;
import com.ai.aif.csf.thread.pool.ThreadExecuteContext;
import com.ai.aif.csf.thread.pool.ThreadPoolKeySelector;
import com.ai.aif.csf.thread.pool.ThreadPoolProperties;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolKeyFactory;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetricsEnum.ItemType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolEventStreamDefaultTest {

    @Test
    public void windowOfPoolWithMetricsIsPushed() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush with UTF-8 lets the captured bytes be decoded as soon as they are written, and
        // the finally block puts the real stream back.
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            MuiltThreadPool pool = MuiltThreadPool.Factory.newPool(XConfig.get(CfgMultiThreadPool.class));
            pool.doStart();
            Future<Map> ok1 = pool.submit(task(false));
            Future<Map> ok2 = pool.submit(task(false));
            Future<Map> failed = pool.submit(task(true));
            ok1.get();
            ok2.get();
            try {
                // The failing task's IllegalStateException arrives wrapped in ExecutionException;
                // it is the one FAILURE expected in the window.
                failed.get();
            } catch (ExecutionException expected) {
            }
            pool.shutdown(5, TimeUnit.SECONDS);
            String line = "线程池:grp2 SUCCESS=2.0 FAILURE=1.0";
            // The window is not assumed to be written when shutdown returns, so the output is
            // polled up to 50 times at 100 ms, five seconds in all.
            for (int i = 0; i < 50 && !captured.toString("UTF-8").contains(line); i++) {
                Thread.sleep(100);
            }
            assertTrue(captured.toString("UTF-8"), captured.toString("UTF-8").contains(line));
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void bucketSumsPositiveValuesAndAveragesPercents() throws Exception {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(1));
        ThreadPoolMetrics metrics = new ThreadPoolMetrics(ThreadPoolKeyFactory.asKey("1"),
                ThreadPoolProperties.getInstance(ThreadPoolKeyFactory.asKey("1")), executor);
        ThreadTaskEvent success = new ThreadTaskEvent(new ThreadExecuteContext(ThreadTaskEvent.EventType.SUCCESS, metrics));
        success.context().values()[ItemType.THREAD_PERCENT.index()] = 50;
        ThreadTaskEvent failure = new ThreadTaskEvent(new ThreadExecuteContext(ThreadTaskEvent.EventType.FAILURE, metrics));
        failure.context().values()[ItemType.QUEUE_PERCENT.index()] = -30;

        // 顺序：SUCCESS, FAILURE, THREAD_PERCENT, QUEUE_PERCENT, FIXED_ONE_VALUE
        float[] bucket = {0, 0, 10, 0, 1};
        // Trace: SUCCESS and FAILURE each add one, THREAD_PERCENT adds 50 to 10 giving 60, the
        // negative QUEUE_PERCENT of -30 is skipped, and FIXED_ONE_VALUE rises from 1 to 3 over the
        // two events.
        ThreadPoolEventStreamDefault.APPEND_EVENT_TO_BUCKET.call(bucket, success);
        ThreadPoolEventStreamDefault.APPEND_EVENT_TO_BUCKET.call(bucket, failure);
        assertArrayEquals(new float[] {1, 1, 60, 0, 3}, bucket, 0.001f);
        // Each percent is divided by the FIXED_ONE_VALUE count, 60 / 3 = 20 and 0 / 3 = 0, while
        // the counters stay as they are.
        assertArrayEquals(new float[] {1, 1, 20, 0, 3}, ThreadPoolEventStreamDefault.PERCENT_AVERAGE_MAP.call(bucket), 0.001f);
        // An all-zero bucket must come back as zeros, not NaN from 0 / 0.
        assertArrayEquals(new float[5], ThreadPoolEventStreamDefault.PERCENT_AVERAGE_MAP.call(new float[5]), 0);
        executor.shutdown();
    }

    /**
     * Every task carries region "2", so all three go to the same pool, and fail chooses whether
     * call throws.
     */
    private static MuiltPoolTask task(final boolean fail) {
        Map sys = new HashMap();
        sys.put(ThreadPoolKeySelector.OP_REGION_CODE, "2");
        return new MuiltPoolTask("svcM", new HashMap(), sys) {
            @Override
            public Map call() throws Exception {
                if (fail) {
                    throw new IllegalStateException("任务失败");
                }
                return new HashMap();
            }
        };
    }
}
