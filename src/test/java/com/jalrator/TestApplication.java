package com.jalrator;

import android.app.Application;

/**
 * The application Robolectric runs the tests in (robolectric.properties). Robolectric calls onTerminate
 * at the end of each test; replies still on their way are let in then, while their screens still stand.
 */
public class TestApplication extends Application {
    @Override
    public void onTerminate() {
        TestSupport.settle();
        super.onTerminate();
    }
}
