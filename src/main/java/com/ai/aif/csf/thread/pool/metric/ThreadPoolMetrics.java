/*
 * Computes load figures on demand from the live executor and its properties. Nothing is cached, so
 * each call reflects the pool at that moment.
 */
package com.ai.aif.csf.thread.pool.metric;

import com.ai.aif.csf.thread.pool.ThreadPoolProperties;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * 线程池指标数据.
 */
public class ThreadPoolMetrics {
    private final ThreadPoolKey threadPoolKey;
    private final ThreadPoolProperties properties;
    private final ThreadPoolExecutor executor;

    public ThreadPoolMetrics(ThreadPoolKey threadPoolKey, ThreadPoolProperties properties, ThreadPoolExecutor executor) {
        this.threadPoolKey = threadPoolKey;
        this.properties = properties;
        this.executor = executor;
    }

    public ThreadPoolKey threadPoolKey() {
        return threadPoolKey;
    }

    public boolean metricsEnabled() {
        return properties.metricsEnabled();
    }

    public int metricsWindowSeconds() {
        return properties.metricsWindowSeconds();
    }

    /**
     * 当前活动线程占最大线程数的百分比.
     */
    public float curThreadPercent() {
        // Multiplying by 100f keeps the fraction; for example, 1 active of 3 gives 33.33 rather
        // than an integer 33.
        return executor.getActiveCount() * 100f / executor.getMaximumPoolSize();
    }

    /**
     * 当前排队任务占队列大小的百分比.
     */
    public float curQueuePercent() {
        // The denominator is the configured capacity; for example, 25 queued in a queue of 200
        // gives 12.5.
        return executor.getQueue().size() * 100f / properties.queueSize();
    }
}
