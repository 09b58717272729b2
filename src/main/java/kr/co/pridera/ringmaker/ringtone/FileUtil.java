/*
 * Returns the name part of a slash-separated path through a static helper.
 */
package kr.co.pridera.ringmaker.ringtone;

import kotlin.jvm.internal.Intrinsics;

public final class FileUtil {
    public static final FileUtil INSTANCE = new FileUtil();

    private FileUtil() {
    }

    public static String getFileName(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        // A path without '/' gives -1 here, so the whole path is returned.
        return path.substring(path.lastIndexOf("/") + 1);
    }
}
