/*
 * Names one thread pool; displayName formats the name with ThreadPoolProperties.NAME_TEMPLATE.
 */
package com.ai.aif.csf.thread.pool.metric;

import com.ai.aif.csf.thread.pool.ThreadPoolProperties;

/**
 * 线程池标识，由{@link ThreadPoolKeyFactory#asKey(String)}获得.
 */
public class ThreadPoolKey {
    private final String name;

    /**
     * Package-private, so keys come from ThreadPoolKeyFactory.
     */
    ThreadPoolKey(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /**
     * 显示名称，与线程名称前缀一致.
     */
    public String displayName() {
        return String.format(ThreadPoolProperties.NAME_TEMPLATE, name);
    }
}
