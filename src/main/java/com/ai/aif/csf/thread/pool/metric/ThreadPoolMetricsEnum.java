/*
 * Defines the item slots that follow the event slots in each metric vector.
 */
package com.ai.aif.csf.thread.pool.metric;

import com.ai.aif.csf.thread.pool.metric.stream.ThreadTaskEvent.EventType;

/**
 * 线程池指标枚举.
 */
public class ThreadPoolMetricsEnum {

    /**
     * 指标项，在指标数组中排在各事件类型之后.
     */
    public enum ItemType {
        /** 线程使用百分比 */
        THREAD_PERCENT,
        /** 队列使用百分比 */
        QUEUE_PERCENT,
        /** 固定值1，累加后为采样次数 */
        FIXED_ONE_VALUE;

        /**
         * Offsets past all event types; with SUCCESS and FAILURE present, the items map to 2, 3
         * and 4.
         */
        public int index() {
            return EventType.values().length + ordinal();
        }
    }
}
