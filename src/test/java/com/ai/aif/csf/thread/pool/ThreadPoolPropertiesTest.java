/*
 * Checks how ThreadPoolProperties reads the configured pools "1" and "4", and which defaults pool
 * "0" gets.
 */
package com.ai.aif.csf.thread.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ai.aif.csf.thread.pool.metric.ThreadPoolKeyFactory;

import org.junit.Test;

public class ThreadPoolPropertiesTest {
	
	@Test
	public void configuredValuesElseDefaults() throws Exception {
		ThreadPoolProperties configured = ThreadPoolProperties.getInstance(ThreadPoolKeyFactory.asKey("1"));
		assertEquals("grp1", configured.threadName());
		assertEquals(2, configured.corePoolSize());
		assertEquals(4, configured.maximumPoolSize());
		assertEquals(8, configured.queueSize());
		// 未配置拒绝大小时取队列大小；窗口配置为1时至少为2
		assertEquals(8, configured.queueSizeRejectionThreshold());
		assertEquals(2, configured.metricsWindowSeconds());
		// poolNumbers is static and is expected to count all five configured pools.
		assertEquals(5, ThreadPoolProperties.poolNumbers());
		// 未配置最大线程数时取核心线程数
		assertEquals(8, ThreadPoolProperties.getInstance(ThreadPoolKeyFactory.asKey("4")).maximumPoolSize());
		
		ThreadPoolProperties defaults = ThreadPoolProperties.getInstance(ThreadPoolKeyFactory.asKey("0"));
		// On 4 processors, for example, pool 0 expects 8 core and 8 maximum threads.
		int cores = Runtime.getRuntime().availableProcessors() * 2;
		assertEquals(cores, defaults.corePoolSize());
		assertEquals(cores, defaults.maximumPoolSize());
		assertEquals(10, defaults.queueSize());
		assertEquals(8, defaults.queueSizeRejectionThreshold());
		assertFalse(defaults.metricsEnabled());
		assertEquals(5, defaults.metricsWindowSeconds());
	}
}
