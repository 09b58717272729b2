package kr.co.pridera.ringmaker.ringtone;

import g.o.c.f_2;
import g.t.d_2;

public final class FileUtil {
    public static final FileUtil INSTANCE = new FileUtil();

    private FileUtil() {
    }

    public final String getFileName(String path) {
        f_2.d(path, "path");
        String substring = path.substring(d_2.y(path, "/", 0, false, 6, null) + 1);
        f_2.c(substring, "(this as java.lang.String).substring(startIndex)");
        return substring;
    }

    static {
        String simpleName = FileUtil.class.getSimpleName();
        f_2.c(simpleName, "FileUtil::class.java.simpleName");
    }
}
