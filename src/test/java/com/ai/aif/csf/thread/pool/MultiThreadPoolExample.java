/*
 * Runs the module without the framework: the object injected is the one XConfig builds for the
 * class named by @ActiveProperties, and the pool from configure must be started before any submit.
 * Each submit blocks on get, so tasks run one after another and the printed load figures come
 * after all of them.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.configure.auto.annotation.ActiveProperties;
import com.ai.aif.csf.configure.auto.annotation.XInject;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.thread.pool.config.MultiThreadPoolAutoConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 启动示例
 * <pre>
 * 先代替CSF框架加载模块：按@ActiveProperties读取配置，注入@XInject字段，调用@XBean方法，再启动PREPARE阶段的模块；
 * 然后作为服务端每个参数 SERVICE[:REGION] 提交一个任务，输出结果与负载数据，最后关闭线程池。
 * </pre>
 */
public class MultiThreadPoolExample {
	
	public static void main(String[] args) throws Exception {
		MultiThreadPoolAutoConfig autoConfig = new MultiThreadPoolAutoConfig();
		Object cfg = XConfig.get(MultiThreadPoolAutoConfig.class.getAnnotation(ActiveProperties.class).value());
		for (Field field : MultiThreadPoolAutoConfig.class.getDeclaredFields()) {
			if (field.isAnnotationPresent(XInject.class)) {
				field.setAccessible(true);
				// Every @XInject field receives the same configuration object, and a field of
				// another type would make set throw IllegalArgumentException.
				field.set(autoConfig, cfg);
			}
		}
		MuiltThreadPool pool = autoConfig.configure();
		pool.doStart();
		
		for (String arg : args) {
			// The limit of 2 keeps any further colons inside the region, and without a colon no
			// region code is passed.
			String[] parts = arg.split(":", 2);
			Map sys = new HashMap();
			if (parts.length > 1) {
				sys.put(ThreadPoolKeySelector.OP_REGION_CODE, parts[1]);
			}
			try {
				Map result = pool.submit(new MuiltPoolTask(parts[0], new HashMap(), sys) {
					@Override
					public Map call() {
						Map result = new HashMap();
						result.put("service", getTaskKey());
						result.put("thread", Thread.currentThread().getName());
						return result;
					}
				}).get();
				System.out.println(arg + " -> " + result);
			} catch (CsfException e) {
				System.out.println(arg + " -> " + e.getExceptionCode() + " " + e.getMessage());
			}
		}
		System.out.println("activeCount=" + pool.getActiveCount() + " queueSize=" + pool.getQueueSize()
				+ " totalThreadCount=" + pool.getTotalThreadCount() + " totalQueueSize=" + pool.getTotalQueueSize()
				+ " busy=" + pool.isBusy());
		pool.shutdown(5, TimeUnit.SECONDS);
		// 关闭事件流后输出最后一个指标窗口
		Thread.sleep(500);
		// Ends the JVM whatever threads are still alive.
		System.exit(0);
	}
}
