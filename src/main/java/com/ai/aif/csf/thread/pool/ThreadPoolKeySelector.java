/*
 * Chooses the key that names the thread pool a call runs in. A selector's select turns the target
 * service and the business and system parameter maps into a raw key. An ExpressionChain then maps
 * that raw key to a pool name, using "0" when inputs or the raw key are blank. Factory builds one
 * shared selector lazily: it loads the class named by the configured selectImpl if it extends
 * AbstractThreadPoolKeySelector, then calls config so its chain is built. Otherwise it falls back
 * to ThreadPoolKeyDefaultSelector.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.utils.ClassTools;
import com.ai.aif.csf.config.server.thread.CfgMultiThreadPool;
import com.ai.aif.csf.configure.factory.XConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程池标识选择器
 * <pre>
 * 复合线程池选择
 * 根据选择器提供的线程池标识自动确定使用的线程池。
 * 支持相关选择算法通过配置注入到线程池完成动态选择线程池功能，满足用户的个性化场景需求。
 * 表达式默认实现类：{@link #ThreadPoolKeyDefaultSelector}
 * </pre>
 *
 * @see  {@link #ThreadPoolKeyFactory}
 */
public interface ThreadPoolKeySelector {
	
	String BILLID = "billId";
	
	String OP_REGION_CODE = "opRegionCode";
	
	/**
	 * Returned when the parameter maps or the raw key are blank; ThreadPoolProperties treats this
	 * name as the default pool.
	 */
	String DEFAULT_KEY = "0";
	/**
	 * 选择线程池标识
	 * @param targetService 目标服务
	 * @param busi 业务参数
	 * @param sys 系统参数
	 * @return
	 */
	String selectKey(String targetService,Map busi,Map sys);
	
	
	void config(CfgMultiThreadPool config);
	
	public static class Factory{
		
		private static transient Logger LOGGER = LoggerFactory.getLogger(Factory.class);
		
		private static volatile ThreadPoolKeySelector INSTANCE;
		/**
		 * Double-checked locking: INSTANCE is volatile, so threads that skip the lock still see a
		 * fully built selector. After the first build, configuration is not read again.
		 */
		public static ThreadPoolKeySelector getInstance(){
			if(INSTANCE == null){
				synchronized (ThreadPoolKeySelector.Factory.class) {
					if(INSTANCE == null){
						INSTANCE = buildNew();
					}
				}
			}
			return INSTANCE;
		}
		
		private static ThreadPoolKeySelector buildNew(){
			String threadPoolKeySelectImpl = "";
			try {
				// 自定义线程池选择器
				CfgMultiThreadPool configuration = (CfgMultiThreadPool) XConfig.get(CfgMultiThreadPool.class);
				// A missing configuration or blank selectImpl skips loading and ends in the
				// default selector below.
				if(configuration != null && StringUtils.isNotBlank(configuration.selectImpl())){
					
					threadPoolKeySelectImpl = configuration.selectImpl();
					
					Class<?> clazz = ClassTools.loadClass(threadPoolKeySelectImpl);
					if(AbstractThreadPoolKeySelector.class.isAssignableFrom(clazz)){
						LOGGER.error("使用自定义ThreadPoolKeySelector:{}作为线程池选择器",threadPoolKeySelectImpl);
						// Needs an accessible no-argument constructor; the three checked failures
						// below also fall back to the default selector.
						ThreadPoolKeySelector select = (ThreadPoolKeySelector)clazz.newInstance();
						
						// This is what gives a custom selector a chain; if it is skipped and the
						// constructor never calls configChain, selectKey dereferences a null
						// chain.
						select.config(configuration);
						
						return select;
					}else{
						LOGGER.error("自定义ThreadPoolKeySelector:{}不是{}的子类，将使用系统默认:{}",threadPoolKeySelectImpl,AbstractThreadPoolKeySelector.class.getName(),ThreadPoolKeyDefaultSelector.class.getName());
					}
				}
				LOGGER.error("自定义ThreadPoolKeySelector没有配置，将使用系统默认:{}",ThreadPoolKeyDefaultSelector.class.getName());
			} catch (ClassNotFoundException e) {
				LOGGER.error("自定义ThreadPoolKeySelector：{}找不到，将使用系统默认:{}",threadPoolKeySelectImpl,ThreadPoolKeyDefaultSelector.class.getName());
			} catch (IllegalAccessException e) {
				LOGGER.error("创建ThreadPoolKeySelector:{}实例失败，原因:{}，将使用系统默认:{}",threadPoolKeySelectImpl,e,ThreadPoolKeyDefaultSelector.class.getName());
			} catch (InstantiationException e) {
				LOGGER.error("创建ThreadPoolKeySelector:{}实例失败，原因:{}，将使用系统默认:{}",threadPoolKeySelectImpl,e,ThreadPoolKeyDefaultSelector.class.getName());
			}
			// The default selector is not passed to config, so it keeps the pass-through chain set
			// in its constructor.
			return new ThreadPoolKeyDefaultSelector();
		}
	}
	
	
	public static abstract class AbstractThreadPoolKeySelector implements ThreadPoolKeySelector{
		
		private static transient Logger LOGGER = LoggerFactory.getLogger(AbstractThreadPoolKeySelector.class);
		
		private ExpressionChain chain;
		
		

		/**
		 * If provideFunc returns null, the resulting chain returns every non-blank raw key
		 * unchanged.
		 */
		public void config(CfgMultiThreadPool config) {
			
			this.chain = new ExpressionChainImpl(config,provideFunc());
		}

		protected void configChain(ExpressionChain chain){
			this.chain = chain;
		}
		@Override
		public String selectKey(String target, Map busi, Map sys) {
			// Null maps are handled before select runs, so implementations of select may assume
			// both maps are non-null.
			if(busi == null || sys == null){
				if(LOGGER.isErrorEnabled()){
					LOGGER.error("业务参数:{},系统参数:{}，其中有空值，返回默认线程池标识:{}",busi,sys,DEFAULT_KEY);
				}
				return DEFAULT_KEY;
			}
			// Example: select returns "A", and a pool named "p1" has an expression that func
			// matches against "A", so the result is "p1".
			return chain.match(select(target,busi, sys));
		}

		public abstract ExpressionFunc provideFunc();

		/**
		 * 选择器选择算法
		 * @param target 目标服务地址
		 * @param busi 业务参数
		 * @param sys 系统参数
		 * @return
		 */
		public abstract String select(String target,Map busi,Map sys);
		
		
	
	}
	
	public interface ExpressionFunc{
		boolean match(String input,String exp);
	}
	
	public interface ExpressionChain{
		String match(String input);
	}
	
	public static class ExpressionChainImpl implements ExpressionChain{
		private static transient Logger LOGGER = LoggerFactory.getLogger(ExpressionChain.class);
		/**
		 * Maps a raw key to the pool it matched. Only matches are stored, so keys that match
		 * nothing rescan the pools on every call.
		 */
		private final ConcurrentHashMap<String, String> cacheMapping = new ConcurrentHashMap<String, String>();
		private final CfgMultiThreadPool configuration;
		private final ExpressionFunc func;
		public ExpressionChainImpl(CfgMultiThreadPool configuration,ExpressionFunc func){
			this.configuration = configuration;
			
			this.func = func;
		}

		@Override
		public String match(String input) {
			
			if(StringUtils.isBlank(input)){
				if(LOGGER.isErrorEnabled()){
					LOGGER.error("选择器选择结果:{} 为空值，返回默认线程池标识:{}",input,DEFAULT_KEY);
				}
				return DEFAULT_KEY;
			}
			if(func == null){
				return input;
			}
			String poolName = cacheMapping.get(input);
			if(StringUtils.isNotBlank(poolName)){
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("选择器结果{}命中缓存{}",input,poolName);
				}
				return poolName;
			}
			// The first entry, in the map's iteration order, whose expression matches wins.
			// Entries with a blank expression or name are skipped.
			Map<String, CfgMultiThreadPool.CfgThreadPool> elements = configuration.threadPools();
			for (Map.Entry<String, CfgMultiThreadPool.CfgThreadPool> entry : elements.entrySet()) {
				CfgMultiThreadPool.CfgThreadPool element = entry.getValue();
				String expression = element.expression();
				poolName = element.name();
				if(StringUtils.isNotBlank(expression) && StringUtils.isNotBlank(poolName)){
					boolean result = func.match(input,expression);
					if(result){
						// putIfAbsent keeps the first stored name if two threads race on the same
						// key.
						cacheMapping.putIfAbsent(input, poolName);
						return poolName;
					}
				}
			}
			// With no match the raw key itself is used as the pool name.
			return input;
		}
		
	}
	
	
	
	public static class ThreadPoolKeyDefaultSelector extends AbstractThreadPoolKeySelector{
		private static transient Logger LOGGER = LoggerFactory.getLogger(ThreadPoolKeyDefaultSelector.class);
		public ThreadPoolKeyDefaultSelector(){
			// Blank raw keys become "0"; any other key is used unchanged as the pool name.
			super.configChain(new AbstractThreadPoolKeySelector.ExpressionChain() {
				@Override
				public String match(String input) {
					if(StringUtils.isBlank(input)){// 选择结果为空时返回默认线程池标识
						if(LOGGER.isErrorEnabled()){
							LOGGER.error("选择器选择结果:{} 为空值，返回默认线程池标识:{}",input,DEFAULT_KEY);
						}
						return DEFAULT_KEY;
					}
					return input;
				}
			});
		}
		
		@Override
		public ExpressionFunc provideFunc() {
			return null;
		}

		@Override
		public String select(String target,Map busi, Map sys) {
			// Example: sys {opRegionCode="571"} gives key "571"; a missing entry gives null, which
			// the chain turns into "0".
			return (String)sys.get(OP_REGION_CODE);
		}
		
	}
	

	
	

}
