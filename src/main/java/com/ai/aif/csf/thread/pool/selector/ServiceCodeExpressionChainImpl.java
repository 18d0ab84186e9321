/*
 * Maps a selector result to a thread pool name by testing it against each configured pool's
 * expression, and caches the inputs that match. Blank input yields DEFAULT_KEY. A null matcher
 * passes the input through unchanged as the pool name. Input that matches no expression also
 * yields DEFAULT_KEY.
 */
package com.ai.aif.csf.thread.pool.selector;

import com.ai.aif.csf.config.server.thread.CfgMultiThreadPool;
import com.ai.aif.csf.thread.pool.ThreadPoolKeySelector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ServiceCodeExpressionChainImpl implements ThreadPoolKeySelector.ExpressionChain {
    private static transient Logger LOGGER = LoggerFactory
            .getLogger(ThreadPoolKeySelector.ExpressionChain.class);
    
    /**
     * Holds only matched inputs, so an input with no match rescans the configuration on every
     * call.
     */
    private final ConcurrentHashMap<String,String> cacheMapping = new ConcurrentHashMap<>();
    private final CfgMultiThreadPool configuration;
    private final ThreadPoolKeySelector.ExpressionFunc func;
    public ServiceCodeExpressionChainImpl(CfgMultiThreadPool configuration,
            ThreadPoolKeySelector.ExpressionFunc func) {
        this.configuration = configuration;
        this.func = func;
    }


    @Override
    public String match(String input) {
        String finalPoolName = ThreadPoolKeySelector.DEFAULT_KEY;//最终匹配结果
        if(StringUtils.isBlank(input)){
            if(LOGGER.isErrorEnabled()){
                LOGGER.error("选择器选择结果:{} 为空值，返回默认线程池标识:{}",input,finalPoolName);
            }
            return finalPoolName;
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
        
        Map<String, CfgMultiThreadPool.CfgThreadPool> elements = configuration.threadPools();
        // The first entry in the map's iteration order whose expression matches wins.
        for(Map.Entry<String,CfgMultiThreadPool.CfgThreadPool> entry:elements.entrySet()){
            CfgMultiThreadPool.CfgThreadPool element = entry.getValue();
            String expression = element.expression();
            poolName = element.name();
            // Pools that lack either an expression or a name are skipped.
            if(StringUtils.isNotBlank(expression) && StringUtils.isNotBlank(poolName)){
                boolean result = func.match(input,expression);
                if(result){
                    // putIfAbsent keeps the first stored mapping when two threads match the same
                    // input at once.
                    cacheMapping.putIfAbsent(input, poolName);
                    return poolName;
                }
            }
        }

        return finalPoolName;
    }
}
