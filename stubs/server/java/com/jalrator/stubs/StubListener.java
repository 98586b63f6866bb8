// Starts the stand-in server once per test JVM (registered as a surefire listener, outside Robolectric's
// sandbox class loaders).
package com.jalrator.stubs;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.ensureStarted();
    }
}
