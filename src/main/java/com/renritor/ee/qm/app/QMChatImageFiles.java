package com.renritor.ee.qm.app;

import java.nio.file.Path;

/**
 * Location of the AI chat image artifacts of a QM database.
 */
public final class QMChatImageFiles {

    private QMChatImageFiles() {
    }

    /**
     * The folder beside the database, named after its base (unversioned) file name.
     */
    public static Path getDirectory(Path baseDbPath) {
        return baseDbPath.resolveSibling(baseDbPath.getFileName() + "-chat-images");
    }
}
