package com.dorroria.couplete;

import stubserver.StubServer;

/**
 * Robolectric's stand-in for the manifest's application under tests: the app itself, started
 * after the replacement server (once per JVM, on a free loopback port) so that the couplete.server
 * setting is in place before the app reads it.
 */
public class TestBaseApplication extends BaseApplication {

    static {
        if (Boolean.getBoolean("couplete.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        if (System.getProperty("couplete.server") == null) {
            StubServer server = StubServer.start(0);
            System.setProperty("couplete.server", "http://127.0.0.1:" + server.port());
        }
    }
}
