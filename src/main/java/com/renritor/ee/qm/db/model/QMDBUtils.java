package com.renritor.ee.qm.db.model;

import java.nio.charset.StandardCharsets;

/**
 * QM database helpers.
 */
public class QMDBUtils {

    private QMDBUtils() {
    }

    /**
     * 64-bit FNV-1a hash of the text's UTF-8 bytes. Lookups compare the full text after the hash,
     * so collisions are tolerated.
     */
    public static long getHashCode(String text) {
        long hash = 0xcbf29ce484222325L;
        if (text != null) {
            for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
                hash ^= b & 0xff;
                hash *= 0x100000001b3L;
            }
        }
        return hash;
    }
}
