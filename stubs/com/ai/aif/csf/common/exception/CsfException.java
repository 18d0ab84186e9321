// Stand-in for the CSF framework that loads this module: only the members the module calls.
package com.ai.aif.csf.common.exception;

import java.text.MessageFormat;

public class CsfException extends Exception {
    private final String exceptionCode;

    public CsfException(CsfError error, Object[] args) {
        this(error, args, null);
    }

    public CsfException(CsfError error, Object[] args, Throwable cause) {
        super(MessageFormat.format(error.pattern(), args), cause);
        this.exceptionCode = error.code();
    }

    public String getExceptionCode() {
        return exceptionCode;
    }
}
