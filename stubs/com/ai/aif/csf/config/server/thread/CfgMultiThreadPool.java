// Stand-in for the CSF framework that loads this module: only the members the module calls.
package com.ai.aif.csf.config.server.thread;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * 复合线程池配置：Csf.Server.ThreadPool.selectImpl 与 Csf.Server.ThreadPool.Pools.&lt;name&gt;.&lt;key&gt;.
 */
public class CfgMultiThreadPool {
    private static final String PREFIX = "Csf.Server.ThreadPool.";
    private static final String POOLS = PREFIX + "Pools.";

    private final String selectImpl;
    private final Map<String, CfgThreadPool> threadPools = new TreeMap<String, CfgThreadPool>();

    public CfgMultiThreadPool(Properties properties) {
        this.selectImpl = properties.getProperty(PREFIX + "selectImpl");
        for (String key : properties.stringPropertyNames()) {
            int dot = key.indexOf('.', POOLS.length());
            if (key.startsWith(POOLS) && dot > POOLS.length()) {
                String name = key.substring(POOLS.length(), dot);
                if (!threadPools.containsKey(name)) {
                    threadPools.put(name, new CfgThreadPool(properties, POOLS + name));
                }
            }
        }
    }

    public String selectImpl() {
        return selectImpl;
    }

    public Map<String, CfgThreadPool> threadPools() {
        return threadPools;
    }

    /**
     * 单个线程池配置，读取 namespace 下的配置项；名称为 namespace 的最后一段.
     */
    public static class CfgThreadPool {
        private final Properties properties;
        private final String namespace;

        public CfgThreadPool(Properties properties, String namespace) {
            this.properties = properties;
            this.namespace = namespace;
        }

        public String name() {
            return namespace.substring(namespace.lastIndexOf('.') + 1);
        }

        public String expression() {
            return value("expression");
        }

        public int getInt(String key, int defaultValue) {
            String value = value(key);
            return StringUtils.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            String value = value(key);
            return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
        }

        private String value(String key) {
            return properties.getProperty(namespace + "." + key);
        }
    }
}
