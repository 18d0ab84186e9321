/*
 * Checks two selectors. ServiceCodeThreadPoolKeySelector picks the pool whose expression lists the
 * service code, otherwise "0". The default selector returns the region code, or "0" when there is
 * none.
 */
package com.ai.aif.csf.thread.pool.selector;

import static org.junit.Assert.assertEquals;

import com.ai.aif.csf.config.server.thread.CfgMultiThreadPool;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.thread.pool.ThreadPoolKeySelector;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ServiceCodeThreadPoolKeySelectorTest {
    private final Map params = new HashMap();

    @Test
    public void selectsPoolListingTheServiceElsePoolZero() {
        ServiceCodeThreadPoolKeySelector selector = new ServiceCodeThreadPoolKeySelector();
        selector.config(XConfig.get(CfgMultiThreadPool.class));
        // 表达式 "svcA, svcB ,svcC" 中的项可带空格
        assertEquals("1", selector.selectKey("svcB", params, params));
        // The same service must give the same pool on a repeated call.
        assertEquals("1", selector.selectKey("svcB", params, params));
        assertEquals("0", selector.selectKey("svcX", params, params));
        assertEquals("0", selector.selectKey(" ", params, params));
        // With null business parameters, pool 0 is expected even for a listed service.
        assertEquals("0", selector.selectKey("svcB", null, params));
    }

    @Test
    public void defaultSelectorUsesRegionCode() {
        ThreadPoolKeySelector selector = new ThreadPoolKeySelector.ThreadPoolKeyDefaultSelector();
        // With no region code in the empty map, pool 0 is expected.
        assertEquals("0", selector.selectKey("svcB", params, params));
        Map sys = new HashMap();
        sys.put(ThreadPoolKeySelector.OP_REGION_CODE, "2");
        assertEquals("2", selector.selectKey("svcB", params, sys));
    }
}
