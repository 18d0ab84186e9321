// Stand-in for the CSF framework that loads this module: only the members the module calls.
package com.ai.aif.csf.common.utils;

/**
 * 服务名：取系统属性 csf.server.name.
 */
public class ServerNameUtils {
    public static String getServerName() {
        return System.getProperty("csf.server.name", "csf-server");
    }
}
