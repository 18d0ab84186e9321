// Stand-in for the CSF framework that loads this module: only the members the module calls.
package com.ai.aif.csf.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 本服务的地址：取系统属性 csf.host.ip、csf.host.port，ip 缺省为本机地址.
 */
public class HostUtils {
    public static String getCsfHostIp() {
        String ip = System.getProperty("csf.host.ip");
        if (ip != null) {
            return ip;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public static String getCsfHostPort() {
        return System.getProperty("csf.host.port", "0");
    }
}
