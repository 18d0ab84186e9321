// Stand-in for the CSF framework that loads this module: only the members the module calls.
package com.ai.aif.csf.configure.auto.constant;

public enum XPhaseType {
    PREPARE
}
