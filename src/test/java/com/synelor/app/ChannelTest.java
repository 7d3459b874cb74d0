/*
 * Base of the tests: MainActivity launched under DeviceHost, which plays the Dart side and the
 * device; calls go through the engine's messenger as the Dart side sends them.
 */
package com.synelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class ChannelTest {
    protected DeviceHost host;

    @Before
    public void launch() {
        host = new DeviceHost(line -> { });
    }

    @After
    public void end() {
        host.stopServices();
    }

    /** Sends a call and returns its answer, which must have come. */
    protected DeviceHost.Answer call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = keysAndValues.length == 0 ? null : map(keysAndValues);
        DeviceHost.Answer answer = host.call(channel, method, arguments);
        assertNotNull(channel + " " + method + " was not answered", answer);
        return answer;
    }

    /** Sends a call that must succeed and returns its value. */
    protected Object ok(String channel, String method, Object... keysAndValues) {
        DeviceHost.Answer answer = call(channel, method, keysAndValues);
        assertEquals(channel + " " + method + " " + answer.code + " " + answer.message, "success", answer.kind);
        return answer.value;
    }

    protected void assertError(String code, DeviceHost.Answer answer) {
        assertEquals("error", answer.kind);
        assertEquals(code, answer.code);
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    protected void line(String line) {
        try {
            host.line(line);
        } catch (Exception e) {
            throw new AssertionError(line, e);
        }
    }

    protected boolean printed(String line) {
        return host.out.contains(line);
    }
}
