/*
 * Receives one pool's metric vector together with the event and item types to report. Factory
 * supplies a single shared implementation that writes the vector to the log.
 */
package com.ai.aif.csf.thread.pool.metric.stream;

import com.ai.aif.csf.thread.pool.metric.ThreadPoolMetricsEnum.ItemType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指标数据输出插件：每个时间窗口输出一次线程池指标.
 */
public interface ThreadPoolEventFlushPlugin {

    /**
     * values is read at each type's index(), so the arrays of types select which slots are
     * reported.
     */
    void push(String serverName, String hostIp, String hostPort, String poolName, float[] values,
            ThreadTaskEvent.EventType[] eventTypes, ItemType[] itemTypes);

    public static class Factory {
        private static transient Logger LOGGER = LoggerFactory.getLogger(ThreadPoolEventFlushPlugin.class);

        /** 日志输出插件 */
        private static final ThreadPoolEventFlushPlugin PLUGIN = new ThreadPoolEventFlushPlugin() {
            @Override
            public void push(String serverName, String hostIp, String hostPort, String poolName, float[] values,
                    ThreadTaskEvent.EventType[] eventTypes, ItemType[] itemTypes) {
                StringBuilder line = new StringBuilder();
                // Builds a suffix such as " SUCCESS=12.0 FAILURE=1.0 THREAD_PERCENT=40.0". It
                // starts with a space so it follows the pool name directly.
                for (ThreadTaskEvent.EventType eventType : eventTypes) {
                    line.append(' ').append(eventType).append('=').append(values[eventType.index()]);
                }
                for (ItemType itemType : itemTypes) {
                    line.append(' ').append(itemType).append('=').append(values[itemType.index()]);
                }
                // Logs the whole vector as one line.
                LOGGER.error("线程池指标 服务:{} 主机:{}:{} 线程池:{}{}", serverName, hostIp, hostPort, poolName, line);
            }
        };

        public static ThreadPoolEventFlushPlugin getPlugin() {
            return PLUGIN;
        }
    }
}
