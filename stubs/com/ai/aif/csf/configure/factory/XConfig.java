// Stand-in for the CSF framework that loads this module: only the members the module calls.
package com.ai.aif.csf.configure.factory;

import com.ai.aif.csf.config.server.thread.CfgMultiThreadPool;
import com.ai.aif.csf.configure.NSSetting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置工厂：读取类路径资源 csf.properties，再以 JVM 系统属性覆盖（-Dkey=value 优先）.
 */
public class XConfig {
    private static final String RESOURCE = "csf.properties";
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<Class<?>, Object>();
    private static volatile Properties properties;

    /**
     * 取配置对象，每次返回同一个实例.
     */
    public static <T> T get(Class<T> clazz) {
        Object instance = INSTANCES.get(clazz);
        if (instance == null) {
            INSTANCES.putIfAbsent(clazz, getWithSetting(clazz, null));
            instance = INSTANCES.get(clazz);
        }
        return clazz.cast(instance);
    }

    /**
     * 按命名空间读取配置对象.
     */
    public static <T> T getWithSetting(Class<T> clazz, NSSetting setting) {
        if (clazz == CfgMultiThreadPool.class) {
            return clazz.cast(new CfgMultiThreadPool(properties()));
        }
        if (clazz == CfgMultiThreadPool.CfgThreadPool.class && setting != null) {
            return clazz.cast(new CfgMultiThreadPool.CfgThreadPool(properties(), setting.namespace()));
        }
        throw new IllegalArgumentException("不支持的配置类:" + clazz.getName());
    }

    private static Properties properties() {
        if (properties == null) {
            Properties loaded = new Properties();
            InputStream in = XConfig.class.getClassLoader().getResourceAsStream(RESOURCE);
            if (in != null) {
                try {
                    loaded.load(in);
                    in.close();
                } catch (IOException e) {
                    throw new IllegalStateException("读取" + RESOURCE + "失败", e);
                }
            }
            loaded.putAll(System.getProperties());
            properties = loaded;
        }
        return properties;
    }
}
