/*
 * Parsing helper that returns a caller-given default instead of throwing.
 */
package cn.com.talrevex.wolf.utils;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * 解析long，失败时返回默认值
     */
    public static long parseLong(String str, long defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42, while "4x" falls back to
            // the default.
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
