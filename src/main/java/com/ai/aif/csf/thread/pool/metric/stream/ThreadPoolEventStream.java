package com.ai.aif.csf.thread.pool.metric.stream;

/**
 * 线程池事件流.
 */
public interface ThreadPoolEventStream {

    /**
     * 写入任务事件.
     */
    void write(ThreadTaskEvent event);

    /**
     * 关闭事件流，输出最后一个窗口.
     */
    void close();
}
