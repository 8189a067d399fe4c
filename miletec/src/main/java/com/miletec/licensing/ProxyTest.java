package com.miletec.licensing;

import com.miletec.licensing.util.ProxySettings;

/**
 * Loads the proxy settings, for testing.
 */
public class ProxyTest {
    public static void main(String[] args) {
        ProxySettings.loadProxySettings(true);
    }
}
