// Stand-in for the platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
