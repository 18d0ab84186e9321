// Stand-in for the CSF framework that loads this module: only the members the module calls.
package com.ai.aif.csf.configure;

/**
 * 配置命名空间：读取该前缀下的配置项.
 */
public class NSSetting {
    private final String namespace;

    public NSSetting(String namespace) {
        this.namespace = namespace;
    }

    public String namespace() {
        return namespace;
    }
}
