/*
 * Carries the execution context of one finished task.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import com.ai.aif.csf.thread.pool.ThreadExecuteContext;

/**
 * 线程池任务事件：每个任务结束时写入一次.
 */
public class ThreadTaskEvent {

    /**
     * 事件类型，在指标数组中各占一格.
     */
    public enum EventType {
        /** 任务成功 */
        SUCCESS,
        /** 任务抛出异常 */
        FAILURE;

        /**
         * The index equals the ordinal, so SUCCESS is slot 0 and FAILURE is slot 1.
         * ItemType.index() offsets past these slots.
         */
        public int index() {
            return ordinal();
        }
    }

    private final ThreadExecuteContext context;

    public ThreadTaskEvent(ThreadExecuteContext context) {
        this.context = context;
    }

    public ThreadExecuteContext context() {
        return context;
    }
}
