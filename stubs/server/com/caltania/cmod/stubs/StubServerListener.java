// Starts the stand-in server (StubServer) once for the test JVM, before the first test: surefire
// names this listener, so `mvn test` (CI and the README's start command) always has it running.
package com.caltania.cmod.stubs;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.start(443);
    }
}
