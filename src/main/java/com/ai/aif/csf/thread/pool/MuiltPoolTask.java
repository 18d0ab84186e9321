package com.ai.aif.csf.thread.pool;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 复合线程池任务
 * <pre>
 * 服务端继承本类实现{@link #call()}，由{@link MuiltThreadPool}按任务标识与参数选择线程池执行。
 * </pre>
 */
public abstract class MuiltPoolTask implements Callable<Map> {
	
	/**
	 * 任务状态
	 */
	public enum TaskState {
		/** 已提交 */
		COMMITED,
		/** 提交异常 */
		COMMIT_EXCEPTION
	}
	
	private final String taskKey;
	
	private Map busi;
	
	private Map sys;
	
	private volatile TaskState state;
	
	/**
	 * @param taskKey 任务标识（服务编码）
	 * @param busi 业务参数
	 * @param sys 系统参数
	 */
	public MuiltPoolTask(String taskKey, Map busi, Map sys) {
		this.taskKey = taskKey;
		this.busi = busi;
		this.sys = sys;
	}
	
	public String getTaskKey() {
		return taskKey;
	}
	
	public Map busi() {
		return busi;
	}
	
	public Map sys() {
		return sys;
	}
	
	public void changeState(TaskState state) {
		this.state = state;
	}
	
	/**
	 * 释放任务持有的业务参数与系统参数
	 */
	public void destroy() {
		this.busi = null;
		this.sys = null;
	}
}
