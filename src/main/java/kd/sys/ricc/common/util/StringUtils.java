/*
 * Null-tolerant string checks and a helper that ends a message with a period.
 */
package kd.sys.ricc.common.util;

/**
 * 字符串工具
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        // Takes any object and tests its toString, so a StringBuilder holding only spaces counts
        // as blank.
        return value != null && !isBlank(value.toString());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 末尾没有句号时补上句号
     */
    public static String addPeriodIfMissing(String value) {
        // Both the full-width and the ASCII period count as present, e.g. "导出失败" becomes "导出失败。"
        // while "done." is unchanged; blank input comes back as is.
        if (isBlank(value) || value.endsWith("。") || value.endsWith(".")) {
            return value;
        }
        return value + "。";
    }
}
