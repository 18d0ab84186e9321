/*
 * Builds the metric vector for one finished task, sized to hold one slot per event type followed
 * by one slot per item type. With two event types, VALUES_LEN is 5.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetrics;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetricsEnum.ItemType;
import com.ai.aif.csf.thread.pool.metric.stream.ThreadTaskEvent.EventType;

/**
 * 任务执行上下文
 * <pre>
 * 指标数组：先是每种事件一格（本事件为1），后是各指标项（任务结束时采样的线程、队列百分比，固定值1）。
 * </pre>
 */
public class ThreadExecuteContext {
	
	/** 指标数组长度 */
	public static final int VALUES_LEN = EventType.values().length + ItemType.values().length;
	
	private final float[] values = new float[VALUES_LEN];
	
	/**
	 * Each instance sets exactly one event slot, so summing vectors counts successes and failures
	 * separately. For example, a success with 3 of 10 threads active and 20 of 200 queued gives
	 * [1, 0, 30, 10, 1].
	 */
	public ThreadExecuteContext(EventType eventType, ThreadPoolMetrics metrics) {
		values[eventType.index()] = 1;
		values[ItemType.THREAD_PERCENT.index()] = metrics.curThreadPercent();
		values[ItemType.QUEUE_PERCENT.index()] = metrics.curQueuePercent();
		values[ItemType.FIXED_ONE_VALUE.index()] = 1;
	}
	
	public float[] values() {
		return values;
	}
}
