/*
 * Keeps one WorkThreadPool per key name and adds up load figures across all pools created so far.
 * Pools are never removed.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolKey;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 工作线程池工厂
 * <pre>
 * 每个线程池标识只创建一个工作线程池，并汇总各线程池的负载数据。
 * </pre>
 */
public class WorkThreadPoolFactory {
	
	private final ConcurrentHashMap<String, WorkThreadPool> pools = new ConcurrentHashMap<String, WorkThreadPool>();
	
	public WorkThreadPool getInstance(ThreadPoolKey threadPoolKey) throws CsfException {
		// The lock-free read serves existing pools. The recheck inside synchronized stops two
		// racing callers from building two executors for the same name.
		WorkThreadPool pool = pools.get(threadPoolKey.name());
		if (pool != null) {
			return pool;
		}
		synchronized (pools) {
			pool = pools.get(threadPoolKey.name());
			if (pool == null) {
				pool = new WorkThreadPool(threadPoolKey);
				pools.put(threadPoolKey.name(), pool);
			}
			return pool;
		}
	}
	
	public int getActiveCount() {
		int count = 0;
		for (WorkThreadPool pool : pools.values()) {
			count += pool.getActiveCount();
		}
		return count;
	}
	
	public int getQueueSize() {
		int count = 0;
		for (WorkThreadPool pool : pools.values()) {
			count += pool.getQueueSize();
		}
		return count;
	}
	
	/**
	 * Sums configured maximum thread counts, not threads currently alive.
	 */
	public int getTotalThreadCount() {
		int count = 0;
		for (WorkThreadPool pool : pools.values()) {
			count += pool.getMaximumPoolSize();
		}
		return count;
	}
	
	public int getTotalQueueSize() {
		int count = 0;
		for (WorkThreadPool pool : pools.values()) {
			count += pool.getTotalQueueSize();
		}
		return count;
	}
	
	/**
	 * 任一线程池队列达到拒绝大小即为繁忙
	 */
	public boolean isBusy() {
		for (WorkThreadPool pool : pools.values()) {
			if (pool.isBusy()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 所有线程池先停止接收任务，再逐个等待结束
	 */
	public void shutdown(long timeout, TimeUnit unit) {
		// Every pool stops intake before any waiting starts. Each wait can take up to the timeout,
		// so the total can reach the pool count times the timeout.
		for (WorkThreadPool pool : pools.values()) {
			pool.shutdown();
		}
		for (WorkThreadPool pool : pools.values()) {
			pool.awaitTermination(timeout, unit);
		}
	}
}
