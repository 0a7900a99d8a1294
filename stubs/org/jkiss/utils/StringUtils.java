/* Stand-in for the host application's API (not the real host code): string escaping helpers. */
package org.jkiss.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Writes every character outside printable ASCII, and the backslash itself, as a backslash, 'u'
     * and four hex digits, so the result is one line of ASCII that unescapeUnicode turns back into
     * the original exactly.
     */
    public static String escapeUnicode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c > 0x7E || c == '\\') {
                result.append(String.format("\\u%04X", (int) c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /** Replaces every backslash, 'u' and four hex digits by that character; other text is kept. */
    public static String unescapeUnicode(String text) {
        if (text == null || text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\' && i + 6 <= text.length() && text.charAt(i + 1) == 'u' && isHex(text, i + 2, i + 6)) {
                result.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    private static boolean isHex(String text, int from, int to) {
        for (int i = from; i < to; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
