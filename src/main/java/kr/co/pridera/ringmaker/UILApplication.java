/*
 * Keeps the application context in a static field once onCreate has run, so getAppContext returns
 * null before then.
 */
package kr.co.pridera.ringmaker;

import android.app.Application;
import android.content.Context;

public class UILApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
