// Stand-in for the CSF framework that loads this module: only the members the module calls.
package com.ai.aif.csf.common.utils;

public class ClassTools {
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName(className, true, loader != null ? loader : ClassTools.class.getClassLoader());
    }
}
