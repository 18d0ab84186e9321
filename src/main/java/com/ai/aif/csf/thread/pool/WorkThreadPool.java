/*
 * Runs tasks for one pool key on a ThreadPoolExecutor configured from ThreadPoolProperties. It
 * turns work away early once the queue reaches the rejection threshold. When a task ends, it
 * writes an event carrying a snapshot of pool load to the event stream. The expected call order is
 * submit while running, then shutdown to stop intake, then awaitTermination, which also closes the
 * stream.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolKey;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;
import com.ai.aif.csf.thread.pool.metric.scheduler.ThreadFactoryBuilder;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadPoolEventStream;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadPoolEventStreamDefault;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadTaskEvent;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作线程池
 * <pre>
 * 每个线程池标识一个{@link ThreadPoolExecutor}，队列达到拒绝大小时拒绝任务；
 * 每个任务结束时向线程池事件流写入一个成功或失败事件。
 * </pre>
 */
public class WorkThreadPool {
	private static transient Logger LOGGER = LoggerFactory.getLogger(WorkThreadPool.class);
	
	private final ThreadPoolKey threadPoolKey;
	
	private final ThreadPoolProperties properties;
	
	private final ThreadPoolExecutor executor;
	
	private final ThreadPoolMetrics metrics;
	
	private final ThreadPoolEventStream eventStream;
	
	public WorkThreadPool(ThreadPoolKey threadPoolKey) throws CsfException {
		this.threadPoolKey = threadPoolKey;
		this.properties = ThreadPoolProperties.getInstance(threadPoolKey);
		// The queue is bounded, so threads beyond the core size are only added once it is full.
		// Worker threads are non-daemon and named threadName-1, threadName-2, and so on.
		this.executor = new ThreadPoolExecutor(properties.corePoolSize(), properties.maximumPoolSize(),
				properties.keepAliveTimeMinutes(), TimeUnit.MINUTES,
				new LinkedBlockingQueue<Runnable>(properties.queueSize()),
				ThreadFactoryBuilder.newFactory(properties.threadName() + "-%s", false));
		this.metrics = new ThreadPoolMetrics(threadPoolKey, properties, executor);
		this.eventStream = new ThreadPoolEventStreamDefault(metrics);
	}
	
	/**
	 * 提交任务
	 * @param task
	 * @return 任务结果
	 * @throws CsfException 队列达到拒绝大小或线程池拒绝时抛出
	 */
	public Future<Map> submit(final MuiltPoolTask task) throws CsfException {
		// This threshold check runs before the executor sees the task, so a threshold below
		// queueSize rejects work while queue space remains. The executor can still reject, for
		// example after shutdown.
		if (isBusy()) {
			throw new CsfException(CsfError.SERVER_THREAD_POOL_REJECT_ERROR,
					new Object[] { threadPoolKey.displayName(), task.getTaskKey() });
		}
		try {
			return executor.submit(new Callable<Map>() {
				@Override
				public Map call() throws Exception {
					// The event type starts as FAILURE, so an exception from task.call() leaves it
					// unchanged and is still delivered through the Future.
					ThreadTaskEvent.EventType eventType = ThreadTaskEvent.EventType.FAILURE;
					try {
						Map result = task.call();
						eventType = ThreadTaskEvent.EventType.SUCCESS;
						return result;
					} finally {
						// This runs in finally, so every task writes exactly one event. The
						// snapshot is taken on the worker thread while it still counts as active.
						eventStream.write(new ThreadTaskEvent(new ThreadExecuteContext(eventType, metrics)));
					}
				}
			});
		} catch (RejectedExecutionException e) {
			throw new CsfException(CsfError.SERVER_THREAD_POOL_REJECT_ERROR,
					new Object[] { threadPoolKey.displayName(), task.getTaskKey() }, e);
		}
	}
	
	/**
	 * 队列是否已达到拒绝大小
	 */
	public boolean isBusy() {
		// For example, with a threshold of 80, the pool is busy once 80 tasks are waiting.
		return executor.getQueue().size() >= properties.queueSizeRejectionThreshold();
	}
	
	public int getActiveCount() {
		return executor.getActiveCount();
	}
	
	public int getQueueSize() {
		return executor.getQueue().size();
	}
	
	public int getMaximumPoolSize() {
		return executor.getMaximumPoolSize();
	}
	
	public int getTotalQueueSize() {
		return properties.queueSize();
	}
	
	/**
	 * 不再接收任务
	 */
	public void shutdown() {
		executor.shutdown();
	}
	
	/**
	 * 等待已提交的任务结束，然后关闭事件流
	 */
	public void awaitTermination(long timeout, TimeUnit unit) {
		try {
			// A timeout only logs an error; running tasks are not cancelled.
			if (!executor.awaitTermination(timeout, unit)) {
				LOGGER.error("线程池{}在等待时间内未能结束全部任务", threadPoolKey.displayName());
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see the interruption. The
			// finally block closes the stream in every case.
			Thread.currentThread().interrupt();
		} finally {
			eventStream.close();
		}
	}
}
