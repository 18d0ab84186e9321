/*
 * Picks a thread pool key straight from the service code and matches it against configured
 * expressions that list codes separated by commas.
 */
package com.ai.aif.csf.thread.pool.selector;

import com.ai.aif.csf.config.server.thread.CfgMultiThreadPool;
import com.ai.aif.csf.thread.pool.ThreadPoolKeySelector;

import java.util.Map;

public class ServiceCodeThreadPoolKeySelector extends ThreadPoolKeySelector.AbstractThreadPoolKeySelector {

    @Override
    public String select(String serviceCode, Map busiParam,Map sysParam) {
        // The key is the service code unchanged, and busiParam and sysParam are ignored.
        return serviceCode;
    }

    @Override
    public ThreadPoolKeySelector.ExpressionFunc provideFunc() {
        return new ThreadPoolKeySelector.ExpressionFunc() {
            @Override
            public boolean match(String input, String expression) {
                String[] arr = expression.split(",");
                for (String item : arr){
                    // Each item is trimmed, so the expression "a, b" matches the input "b", and
                    // the comparison is exact and case-sensitive.
                    if(item.trim().equals(input)){
                        return true;
                    }
                }
                return false;
            }
        };
    }


    @Override
    public void config(CfgMultiThreadPool config) {
        // Builds the chain from the pool configuration with the matcher above.
        configChain(new ServiceCodeExpressionChainImpl(config,provideFunc()));
    }
}
