/*
 * Static helpers that send a caught throwable to Logcat, to the standard error stack trace and to
 * Firebase Crashlytics. The single instance field holds no state, and calls need no prior setup.
 */
package kr.co.pridera.ringmaker.log;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorLogger {
    public static final ErrorLogger ourInstance = new ErrorLogger();

    private ErrorLogger() {
    }

    public static void log(String tag, String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
    }

    public static void logException(String tag, Throwable msg) {
        // Kotlin's checkNotNullParameter throws at once when tag or msg is null, so nothing is
        // logged for a null argument.
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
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
