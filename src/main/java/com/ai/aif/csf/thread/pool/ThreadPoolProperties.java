/*
 * Reads one pool's sizing and metrics settings from configuration. getInstance reads pool "0" from
 * the fixed Csf.Server.ThreadPool.Pools.0 setting. Any other pool is looked up by name in the
 * CfgMultiThreadPool map. When the entry is missing or cannot be read, it throws CsfException with
 * SERVER_THREAD_POOL_CONFIG_ERROR. The accessors read named keys from that entry, and their
 * defaults chain: maximum size falls back to core size, and the rejection threshold falls back to
 * queue size.
 */
package com.ai.aif.csf.thread.pool;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.config.server.thread.CfgMultiThreadPool;
import com.ai.aif.csf.configure.NSSetting;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.thread.pool.metric.ThreadPoolKey;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolProperties {
	
	private static transient Logger LOGGER = LoggerFactory.getLogger(ThreadPoolProperties.class);

    /**
     * Stays 1 until the first getInstance call for a pool other than "0"; after that it holds that
     * map's entry count.
     */
    public static int poolNumbers(){
    	return POOL_NUMBERS;
    }
    // 默认核心线程数量
    private final static int DEFAULT_CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors()*2;
    // 默认最大队列数量
    private final static int DEFAULT_QUEUE_SIZE = 10;
    // 线程名称模版
    public final static String NAME_TEMPLATE = "grp%s";
    // 核心线程数量
    private final static String CORE_POOL_SIZE = "corePoolSize";
    // 最大线程数量
    private final static String MAXIMUM_POOL_SIZE = "maximumPoolSize";
    // 队列大小
    private final static String QUEUE_SIZE = "queueSize";
    // 拒绝大小
    private final static String QUEUE_SIZE_REJECT = "queueSizeReject";
    // 是否开启度量
    private final static String METRICS_ENABLED = "metrics.enabled";
    // 测量窗口
    private final static String METRICS_WINDOW_SECONDS = "metrics.window.seconds";
    
    
    /**
     * Lets only the first non-default lookup set POOL_NUMBERS, so a pool count that changes later
     * is not picked up.
     */
    private final static AtomicBoolean POOL_NUM_SETED = new AtomicBoolean(false) ;
    
    private static int POOL_NUMBERS = 1;
    
	private CfgMultiThreadPool.CfgThreadPool properties;
	
	 public static ThreadPoolProperties getInstance(ThreadPoolKey threadPoolKey) throws CsfException {
			CfgMultiThreadPool.CfgThreadPool element = null;
            // 序号为0的线程池为默认池
        	if(ThreadPoolKeySelector.DEFAULT_KEY.equals(threadPoolKey.name())){
        		try {
        			// Any exception from reading the setting is wrapped, with the pool name as the
        			// error argument.
        			element = (CfgMultiThreadPool.CfgThreadPool) XConfig.getWithSetting(CfgMultiThreadPool.CfgThreadPool.class, new NSSetting("Csf.Server.ThreadPool.Pools.0"));
    			} catch (Exception e) {
    				throw new CsfException(CsfError.SERVER_THREAD_POOL_CONFIG_ERROR,new Object[]{threadPoolKey.name()},e);
    			}
        	}else{
        		CfgMultiThreadPool cfgMultiPool = (CfgMultiThreadPool) XConfig.get(CfgMultiThreadPool.class);
        		Map<String, CfgMultiThreadPool.CfgThreadPool> configuration = cfgMultiPool.threadPools();
        		if(configuration == null){
        			throw new CsfException(CsfError.SERVER_THREAD_POOL_CONFIG_ERROR,new Object[]{threadPoolKey.name()});
        		}
        		if(POOL_NUM_SETED.compareAndSet(false, true)){
        			POOL_NUMBERS = configuration.size();
        		}
        		
        		// The key's name must equal a key in the threadPools map; otherwise the null check
        		// below throws.
        		element = configuration.get(threadPoolKey.name());
        	}
        	if(element == null){
				throw new CsfException(CsfError.SERVER_THREAD_POOL_CONFIG_ERROR,new Object[]{threadPoolKey.name()});
			}
            return new ThreadPoolProperties(element);
	 }
	 
	private ThreadPoolProperties(CfgMultiThreadPool.CfgThreadPool element) {
		this.properties = element;
	}

    public String threadName() {
        // Example: pool name "3" gives thread name "grp3".
        return String.format(NAME_TEMPLATE, properties.name());
    }
    
    /**
     * 核心池大小
     * @return
     */
    public int corePoolSize() {
        // The default is twice the processor count, for example 16 on 8 processors.
        return blankDefaultInt(CORE_POOL_SIZE,DEFAULT_CORE_POOL_SIZE);
    }
    
    /**
     * 最大池大小
     * @return
     */
    public int maximumPoolSize(){
    	// Example: corePoolSize 4 with no maximumPoolSize gives 4; with neither set, both equal
    	// twice the processor count.
    	return blankDefaultInt(MAXIMUM_POOL_SIZE,corePoolSize());
    }
    
    
    /**
     * 最大队列大小
     * @return
     */
    public int queueSize() {
        return blankDefaultInt(QUEUE_SIZE,DEFAULT_QUEUE_SIZE);
    }
    
    
    public Long keepAliveTimeMinutes() {
        // Fixed at zero; no configuration key is read.
        return 0L;
    }

    /**
     * 队列拒绝大小
     * @return
     */
    public int queueSizeRejectionThreshold() {
        // Example: queueSize 50 with no queueSizeReject gives 50; with neither set, both are 10.
        return blankDefaultInt(QUEUE_SIZE_REJECT, queueSize());
    }

    /**
     * 是否启用监控
     * @return
     */
    public boolean metricsEnabled() {
        return blankDefaultBoolean(METRICS_ENABLED,false);
    }
    /**
     * 监控窗口时间
     * @return
     */
    public int metricsWindowSeconds() {
        int value =  blankDefaultInt(METRICS_WINDOW_SECONDS, 5);
        // Values below 2 are raised to 2, for example 1 gives 2; unset gives 5.
        return value < 2 ? 2 : value;
    }

    private int blankDefaultInt(String name,int defaultValue) {

        return properties.getInt(name, defaultValue);
    }


    private boolean blankDefaultBoolean(String name,boolean defaultValue) {

        return properties.getBoolean(name, defaultValue);
    }
    
}
