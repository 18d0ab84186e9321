// Stand-in for the CSF framework that loads this module: only the members the module calls.
package com.ai.aif.csf.common.exception;

/**
 * 线程池相关的错误码与消息模板（消息按 {@link java.text.MessageFormat} 填入参数）.
 */
public enum CsfError {
    SERVER_THREAD_POOL_CONFIG_ERROR("CSF-SERVER-THREADPOOL-001", "线程池[{0}]配置不存在或有误"),
    SERVER_THREAD_POOL_REJECT_ERROR("CSF-SERVER-THREADPOOL-002", "线程池[{0}]繁忙，拒绝任务[{1}]"),
    SERVER_THREAD_POOL_SUBMIT_ERROR("CSF-SERVER-THREADPOOL-003", "任务[{0}]提交线程池失败：{1}");

    private final String code;
    private final String pattern;

    CsfError(String code, String pattern) {
        this.code = code;
        this.pattern = pattern;
    }

    public String code() {
        return code;
    }

    public String pattern() {
        return pattern;
    }
}
