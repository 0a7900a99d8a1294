/*
 * Tests how the query-manager database server is launched. buildCommand is expected to return the
 * given Java fallback command unless a native server executable exists and the host launcher
 * properties are set. A child JVM started on QMDBServerLauncher must decode its escaped database
 * path and bring the server up.
 */
package com.renritor.ee.qm.launcher;

import com.renritor.ee.qm.app.QMDBServerLauncher;
import com.renritor.ee.qm.app.QMDBServerMain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jkiss.dbeaver.Log;
import org.jkiss.utils.StringUtils;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Windows start through the host's native launcher, as far as it runs outside the host.
 */
class QMDBLauncherSupportTest {

    @TempDir
    Path folder;

    @Test
    void nativeLauncherIsUsedOnlyWhenFound() throws Exception {
        Log log = Log.getLog(QMDBLauncherSupportTest.class);
        List<String> fallback = List.of("java", "-cp", "classes", QMDBServerMain.class.getName());
        // With no executable in the folder, the fallback list object itself is returned rather
        // than a copy.
        assertSame(fallback, QMDBLauncherSupport.buildCommand(log, folder, fallback, "java", List.of(), "classes", List.of()));

        // The executable at app/qmdb/qmdb-server.exe plus the eclipse.launcher and
        // eclipse.commands properties steer buildCommand toward the native launcher. Outside the
        // host the test then expects an IOException naming the missing launcher bundle.
        Files.createDirectories(folder.resolve("app/qmdb"));
        Files.createFile(folder.resolve("app/qmdb/qmdb-server.exe"));
        System.setProperty("eclipse.launcher", folder.resolve("app/app.exe").toString());
        System.setProperty("eclipse.commands", "-os\nwin32\n--launcher.library\n" + folder.resolve("eclipse_1.dll") + "\n");
        try {
            IOException error = assertThrows(IOException.class,
                () -> QMDBLauncherSupport.buildCommand(log, folder, fallback, "java", List.of(), "classes", List.of()));
            assertEquals("Launcher bundle is not available: org.jkiss.dbeaver.launcher", error.getMessage());
        } finally {
            System.clearProperty("eclipse.launcher");
            System.clearProperty("eclipse.commands");
        }
    }

    @Test
    void delegateMainUnescapesTheServerArguments() throws Exception {
        // The folder name holds non-ASCII characters and is passed through
        // StringUtils.escapeUnicode, so the child process must unescape it to open the right path.
        Path dbFolder = Files.createDirectories(folder.resolve("Données qm"));
        QMDBDriverManifests.write(dbFolder, QMDBDriverCatalog.allDriverIds());
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), QMDBServerLauncher.class.getName(),
            StringUtils.escapeUnicode(dbFolder.resolve("qmdb").toString()), "--user", "qmdb", "--idle-timeout", "1")
            .redirectErrorStream(true).start();
        // The child must end on its own within 30 seconds and exit with 0, with its merged output
        // as the failure message. Afterwards the database file and the RUNNING state in the meta
        // file must exist.
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue(), new String(server.getInputStream().readAllBytes()));
        assertTrue(Files.exists(dbFolder.resolve("qmdb_v3.mv.db")));
        assertTrue(Files.readString(dbFolder.resolve(QMDBServerMain.META_FILE)).contains("state=RUNNING"));
    }
}
