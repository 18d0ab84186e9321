/*
 * Auto-configuration that injects the multi-thread-pool settings and registers, as a bean, the
 * pool that the factory builds from them.
 */
package com.ai.aif.csf.thread.pool.config;

import com.ai.aif.csf.config.server.thread.CfgMultiThreadPool;
import com.ai.aif.csf.configure.auto.annotation.ActiveProperties;
import com.ai.aif.csf.configure.auto.annotation.XBean;
import com.ai.aif.csf.configure.auto.annotation.XEnableAutoConfig;
import com.ai.aif.csf.configure.auto.annotation.XInject;
import com.ai.aif.csf.thread.pool.MuiltThreadPool;

@XEnableAutoConfig
@ActiveProperties(CfgMultiThreadPool.class)
public class MultiThreadPoolAutoConfig {
    @XInject
    private CfgMultiThreadPool cfg;

    @XBean
    public MuiltThreadPool configure(){
        // The injected cfg must be set before configure runs, since it is passed straight to the
        // factory.
        return MuiltThreadPool.Factory.newPool(cfg);
    }
}
