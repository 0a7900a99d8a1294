/* Stand-in for the host application's API (not the real host code): an AI chat image, Base64 data with a media type detected from its bytes. */
package org.jkiss.dbeaver.model.ai;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Gson fills the components without checks, so images read from JSON must go through
 * {@link #validateImages(List)}; {@link #fromBytes(String, byte[])} validates at once.
 */
public record AIImageAttachment(String name, String mediaType, String data) {
    private static final int MAX_SIZE = 20 * 1024 * 1024;

    public static AIImageAttachment fromBytes(String name, byte[] bytes) {
        return new AIImageAttachment(name, checkImage(name, bytes), Base64.getEncoder().encodeToString(bytes));
    }

    public static void validateImages(List<AIImageAttachment> images) {
        for (AIImageAttachment image : images) {
            if (image == null || image.data == null) {
                throw new IllegalArgumentException("Missing AI chat image");
            }
            String detected = checkImage(image.name, image.getBytes());
            if (!detected.equals(image.mediaType)) {
                throw new IllegalArgumentException("AI chat image media type " + image.mediaType + " does not match its content (" + detected + ")");
            }
        }
    }

    public byte[] getBytes() {
        return Base64.getDecoder().decode(data);
    }

    private static String checkImage(String name, byte[] bytes) {
        if (name == null) {
            throw new IllegalArgumentException("AI chat image has no name");
        }
        if (bytes == null) {
            throw new IllegalArgumentException("AI chat image has no data");
        }
        if (bytes.length > MAX_SIZE) {
            throw new IllegalArgumentException("AI chat image is too large: " + bytes.length + " bytes, at most " + MAX_SIZE + " allowed");
        }
        String mediaType = detectMediaType(bytes);
        if (mediaType == null) {
            throw new IllegalArgumentException("Unsupported or invalid AI chat image format");
        }
        return mediaType;
    }

    private static String detectMediaType(byte[] bytes) {
        if (startsWith(bytes, 0, new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'})) {
            return "image/png";
        }
        if (startsWith(bytes, 0, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF})) {
            return "image/jpeg";
        }
        if (startsWith(bytes, 0, ascii("GIF87a")) || startsWith(bytes, 0, ascii("GIF89a"))) {
            return "image/gif";
        }
        if (startsWith(bytes, 0, ascii("RIFF")) && startsWith(bytes, 8, ascii("WEBP"))) {
            return "image/webp";
        }
        return null;
    }

    private static boolean startsWith(byte[] bytes, int offset, byte[] prefix) {
        return bytes.length >= offset + prefix.length
            && Arrays.equals(bytes, offset, offset + prefix.length, prefix, 0, prefix.length);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
