/*
 * Logs the name, state and stack frames of every live thread in one message, built on a background
 * thread.
 */
package com.ai.aif.csf.thread.pool.utils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JVM线程堆栈dump工具类
 * <pre>
 * 线程池拒绝任务时在后台线程中输出所有存活线程的名称、状态与堆栈，便于定位繁忙原因。
 * </pre>
 */
public class JvmThreadStackReporter {
	private static transient Logger LOGGER = LoggerFactory.getLogger(JvmThreadStackReporter.class);
	
	/**
	 * 异步输出线程堆栈，立即返回
	 */
	public void asyncDumpJStack() {
		// The caller returns at once. The daemon flag keeps this thread from delaying JVM exit.
		Thread reporter = new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder dump = new StringBuilder("JVM线程堆栈:");
				// getAllStackTraces returns a snapshot, so threads that start later are not
				// included.
				for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
					Thread thread = entry.getKey();
					dump.append("\n\"").append(thread.getName()).append("\" ").append(thread.getState());
					for (StackTraceElement element : entry.getValue()) {
						dump.append("\n\tat ").append(element);
					}
				}
				// A single log call keeps the whole dump together in one entry.
				LOGGER.error(dump.toString());
			}
		}, "jstack-reporter");
		reporter.setDaemon(true);
		reporter.start();
	}
}
