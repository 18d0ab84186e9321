// Stand-in for the CSF framework that loads this module: only the members the module calls.
package com.ai.aif.csf.configure.auto.module;

/**
 * 框架在模块所属阶段启动模块.
 */
public interface IXModule {
    void doStart() throws Exception;
}
