package com.renritor.ee.qm.app;

import org.jkiss.utils.StringUtils;

/**
 * Delegate main class started by the native QMDB launcher on Windows. The launcher's ini passes
 * the server arguments escaped with StringUtils.escapeUnicode.
 */
public final class QMDBServerLauncher {

    private QMDBServerLauncher() {
    }

    public static void main(String[] args) {
        String[] serverArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            serverArgs[i] = StringUtils.unescapeUnicode(args[i]);
        }
        QMDBServerMain.main(serverArgs);
    }
}
