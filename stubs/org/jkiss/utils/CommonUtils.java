/* Stand-in for the host application's API (not the real host code): general value helpers. */
package org.jkiss.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public final class CommonUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private CommonUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    /** The text, or an empty string for null. */
    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }

    public static boolean equalObjects(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /** At most maxLength characters of the text; null stays null. */
    public static String truncateString(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }

    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    /** A number's int value or the parsed (trimmed) text; defaultValue for null or anything else. */
    public static int toInt(Object value, int defaultValue) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The enum constant of that name, or defaultValue when the name is empty or unknown. */
    public static <T extends Enum<T>> T valueOf(Class<T> type, String name, T defaultValue) {
        if (isEmpty(name)) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /** The error itself or the first of its causes that is of the given type, else null. */
    public static <T extends Throwable> T getCauseOfType(Throwable error, Class<T> type) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = error; current != null && seen.add(current); current = current.getCause()) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
        }
        return null;
    }

    /** Upper-case hex digits, two per byte, no separators; empty for null. */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            result.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
        }
        return result.toString();
    }

    /** The trimmed, non-empty parts of the text between delimiters. */
    public static List<String> splitString(String text, char delimiter) {
        List<String> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        for (String part : text.split(Pattern.quote(String.valueOf(delimiter)))) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }
}
