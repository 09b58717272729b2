package kr.co.pridera.ringmaker.log;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import g.o.c.f_2;

public final class ErrorLogger {
    public static final ErrorLogger ourInstance = new ErrorLogger();

    private ErrorLogger() {
    }

    public final void log(String tag, String msg) {
        f_2.d(tag, "tag");
        f_2.d(msg, "msg");
    }

    public final void logException(String tag, Throwable msg) {
        f_2.d(tag, "tag");
        f_2.d(msg, "msg");
        try {
            Log.e(tag, msg.getMessage());
            msg.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(msg);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(msg);
        }
    }
}
