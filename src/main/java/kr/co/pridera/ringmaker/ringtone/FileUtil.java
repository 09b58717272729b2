package kr.co.pridera.ringmaker.ringtone;

import kotlin.jvm.internal.Intrinsics;

public final class FileUtil {
    public static final FileUtil INSTANCE = new FileUtil();

    private FileUtil() {
    }

    public static String getFileName(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        String substring = path.substring(path.lastIndexOf("/") + 1);
        Intrinsics.checkNotNullExpressionValue(substring, "(this as java.lang.String).substring(startIndex)");
        return substring;
    }

    static {
        String simpleName = FileUtil.class.getSimpleName();
        Intrinsics.checkNotNullExpressionValue(simpleName, "FileUtil::class.java.simpleName");
    }
}
