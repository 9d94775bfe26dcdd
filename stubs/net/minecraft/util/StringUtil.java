// Stand-in for Minecraft's net.minecraft.util.StringUtil (not the real class): string checks.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
