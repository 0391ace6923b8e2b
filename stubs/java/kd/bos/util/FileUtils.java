package kd.bos.util;

import kd.bos.exception.KDBizException;

/**
 * Host stand-in: refuses a file path that climbs out of its folder.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static String checkFileUrl(String url) {
        if (url == null || url.replace('\\', '/').contains("../")) {
            throw new KDBizException(String.format("The file path %s is not allowed.", url));
        }
        return url;
    }
}
