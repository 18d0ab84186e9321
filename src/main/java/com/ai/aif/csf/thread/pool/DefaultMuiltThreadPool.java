/*
 * Routes each submitted task to a work thread pool chosen by key, and reports totals across all
 * pools. The selector turns the task key plus its business and system parameters into a pool key,
 * and the factory returns the pool for that key. Submit, doStart and the statistics methods all
 * share this one factory. On any submission failure the task is marked as failed, destroyed, and
 * the error is rethrown as a CsfException; a thread-pool rejection also triggers an asynchronous
 * JVM stack dump.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.config.server.thread.CfgMultiThreadPool;
import com.ai.aif.csf.configure.annotation.XDescription;
import com.ai.aif.csf.configure.annotation.XModuleConfig;
import com.ai.aif.csf.thread.pool.config.MultiThreadPoolAutoConfig;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolKey;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolKeyFactory;
import com.ai.aif.csf.thread.pool.utils.JvmThreadStackReporter;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 复合线程池默认实现
 * <pre>
 * 了解线程池工作原理有助于对线程池的设置进行优化配置。
 * </pre>
 * @see {@link ThreadPoolExecutor}
 *
 */
@XModuleConfig(MultiThreadPoolAutoConfig.class)
@XDescription("Csf复合线程池")
public class DefaultMuiltThreadPool implements MuiltThreadPool{
	private static transient Logger LOGGER = LoggerFactory.getLogger(DefaultMuiltThreadPool.class);
	
	/**
	 * 线程池标识选择器
	 */
	private ThreadPoolKeySelector keySelector;
	
	/**
	 * 工作线程池工厂
	 */
	private WorkThreadPoolFactory workThreadPoolFactory;
	/**
	 * JVM线程堆栈dump工具类实例
	 */
	private final JvmThreadStackReporter threadStackReporter;
	
	private CfgMultiThreadPool cfg;
	
	public DefaultMuiltThreadPool(CfgMultiThreadPool cfg){
		this.cfg = cfg;
		keySelector = ThreadPoolKeySelector.Factory.getInstance();
		workThreadPoolFactory = new WorkThreadPoolFactory();
		threadStackReporter = new JvmThreadStackReporter();
	}
	
	public Future<Map> submit(final MuiltPoolTask task) throws CsfException {
		try {
			// 执行任务
			Future<Map> f = selectPool(task).submit(task);
			// The state changes to COMMITED only after submit returns, so a task the pool refuses
			// never reaches this state.
			task.changeState(MuiltPoolTask.TaskState.COMMITED);
			
			return f;
		} catch (CsfException ex) {
			// 提交任务失败以后，立即清空相关缓存，然后抛出异常
			task.changeState(MuiltPoolTask.TaskState.COMMIT_EXCEPTION);
			task.destroy();
			
			LOGGER.error("提交异常:", ex);
			
			// Only a rejection, identified by its error code, triggers the stack dump; other
			// CsfExceptions are just logged and rethrown unchanged.
			if (CsfError.SERVER_THREAD_POOL_REJECT_ERROR.code().equals(ex.getExceptionCode())) {
				// 触发子线程并发异步上报线程堆栈
				threadStackReporter.asyncDumpJStack();
			}
			throw ex;
		} catch (Exception ex) {
			// 提交任务失败以后，立即清空相关缓存，然后抛出异常
			task.changeState(MuiltPoolTask.TaskState.COMMIT_EXCEPTION);
			task.destroy();
			
			LOGGER.error("提交异常:", ex);
			
			// Any other exception is wrapped with the task key and the original message, so
			// CsfException is the only type submit throws.
			throw new CsfException(CsfError.SERVER_THREAD_POOL_SUBMIT_ERROR,
					new Object[] { task.getTaskKey(), ex.getMessage() }, ex);
		}
	}
	/**
	 * 选择线程池执行任务
	 * @param task
	 * @return
	 * @throws CsfException
	 */
	private WorkThreadPool selectPool(MuiltPoolTask task) throws CsfException{
		// 根据目标信息选择线程池
		ThreadPoolKey poolKey = ThreadPoolKeyFactory.asKey(keySelector.selectKey(task.getTaskKey(),task.busi(),task.sys()));
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("{}使用线程池：{} 业务参数:{}, 系统参数:{}", task.getTaskKey(), poolKey.displayName(),task.busi(),task.sys());
		}
		// The pool totals reported by the statistics methods below come from this same factory.
		return workThreadPoolFactory.getInstance(poolKey);
	}
	public int getActiveCount(){
		return workThreadPoolFactory.getActiveCount();
	}
	public int getQueueSize(){
		return workThreadPoolFactory.getQueueSize();
	}
	public void shutdown(long timeout, TimeUnit unit){
		LOGGER.error("开始关闭线程池,等待时间{},单位{}，请稍后...",timeout,unit);
		workThreadPoolFactory.shutdown(timeout, unit);
	}

	public boolean isBusy() {
		return workThreadPoolFactory.isBusy();
	}

	public int getTotalThreadCount() {
		return workThreadPoolFactory.getTotalThreadCount();
	}

	public int getTotalQueueSize() {
		return workThreadPoolFactory.getTotalQueueSize();
	}


	/**
	 * Walks the configured pool names and asks the factory for each pool before any task arrives;
	 * if the config returns a null map, this step is skipped.
	 */
	public void doStart() throws Exception {
		Map<String,CfgMultiThreadPool.CfgThreadPool> cfgPools = cfg.threadPools();
		if(cfgPools != null){
			for (Map.Entry<String, CfgMultiThreadPool.CfgThreadPool> poolEntry : cfgPools.entrySet()) {
				ThreadPoolKey poolKey = ThreadPoolKeyFactory.asKey(poolEntry.getKey());
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("开始初始化线程池:[{}]",poolKey.displayName());
				}
				workThreadPoolFactory.getInstance(poolKey);
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("成功初始化线程池:[{}]",poolKey.displayName());
				}
			}
		}
		
	}
	
	
	
}
