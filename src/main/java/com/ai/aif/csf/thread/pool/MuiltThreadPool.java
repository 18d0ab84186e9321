package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.config.server.thread.CfgMultiThreadPool;
import com.ai.aif.csf.configure.auto.annotation.XPhase;
import com.ai.aif.csf.configure.auto.constant.XPhaseType;
import com.ai.aif.csf.configure.auto.module.IXModule;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 复合线程池接口
 * <pre>
 *  根据预定义的线程池分组条件选择并提交任务到指定的线程池中。
 * </pre>
 *
 *
 */
@XPhase(XPhaseType.PREPARE)
public interface MuiltThreadPool extends IXModule{
	/**
	 * 提交任务到线程池中
	 * @param task
	 * @return 任务结果
	 * @throws CsfException 
	 */
	public Future<Map> submit(MuiltPoolTask task) throws CsfException;
	/**
	 * 获取当前线程池中活动的线程数量
	 */
	public int getActiveCount();
	/**
	 * 获取当前线程池中队列的任务数量
	 */
	public int getQueueSize();
	
	/**
	 * 获取当前公共线程池总数量
	 */
	public int getTotalThreadCount();
	
	/**
	 * 获取当前公共线程池总队列任务数量
	 */
	public int getTotalQueueSize();
	/**
	 * 线程池是否繁忙
	 * @return
	 */
	public boolean isBusy();
	
	/**
	 * 终止线程池
	 * @param timeout 等待时间
	 * @param unit 	等待时间单位
	 */
	public void shutdown(long timeout,TimeUnit unit);
	
	/**
	 * Each call builds a separate DefaultMuiltThreadPool. Nothing is cached here, so callers must
	 * keep the returned pool themselves and shut it down.
	 */
	public static class Factory{
		public static MuiltThreadPool newPool(CfgMultiThreadPool cfg){
			return new DefaultMuiltThreadPool(cfg);
		}
	}
	
}
