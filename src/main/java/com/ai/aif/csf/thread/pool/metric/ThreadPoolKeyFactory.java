/*
 * Interns keys by name, so every caller asking for the same name gets the same ThreadPoolKey
 * instance.
 */
package com.ai.aif.csf.thread.pool.metric;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 线程池标识工厂，每个名称只有一个标识.
 */
public class ThreadPoolKeyFactory {
    private static final ConcurrentHashMap<String, ThreadPoolKey> KEYS = new ConcurrentHashMap<String, ThreadPoolKey>();

    public static ThreadPoolKey asKey(String name) {
        ThreadPoolKey key = KEYS.get(name);
        if (key == null) {
            // putIfAbsent followed by a reread makes concurrent callers all return the instance
            // that was stored first.
            KEYS.putIfAbsent(name, new ThreadPoolKey(name));
            key = KEYS.get(name);
        }
        return key;
    }
}
