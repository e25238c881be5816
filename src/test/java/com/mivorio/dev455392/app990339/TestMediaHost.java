package com.mivorio.dev455392.app990339;

import java.io.IOException;
import java.net.BindException;

import mediahost.MediaHost;

/** Starts the media host stand-in on its port for the tests, unless one already serves there. */
final class TestMediaHost {
    private TestMediaHost() {
    }

    static synchronized void ensureRunning() throws IOException {
        try {
            MediaHost.start(MediaHost.PORT);
        } catch (BindException alreadyServing) {
            // a host (of this run or of another) serves this machine already
        }
    }
}
