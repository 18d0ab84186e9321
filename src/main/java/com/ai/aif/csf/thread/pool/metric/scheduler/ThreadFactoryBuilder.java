/*
 * Creates thread factories that name threads from a template and a counter.
 */
package com.ai.aif.csf.thread.pool.metric.scheduler;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工厂构造器.
 */
public class ThreadFactoryBuilder {

    /**
     * @param nameTemplate 线程名称模版，%s为从1开始的序号
     * @param daemon 是否守护线程
     */
    public static ThreadFactory newFactory(final String nameTemplate, final boolean daemon) {
        return new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // Each factory has its own counter starting at 1, so "metrics-x-%s" yields
                // metrics-x-1, then metrics-x-2.
                Thread thread = new Thread(r, String.format(nameTemplate, counter.incrementAndGet()));
                thread.setDaemon(daemon);
                return thread;
            }
        };
    }
}
