/*
 * Checks the driver manifest written for the query-manager database server and the catalog it
 * draws on. A manifest built in memory equals the one written and read back, and driver ids keep
 * their order. Jar paths resolve to existing absolute files, and a rewrite replaces the earlier
 * file. An unknown id fails without writing anything, and the catalog lists its ids in order with
 * prefix lookups.
 */
package com.renritor.ee.qm.launcher;

import com.renritor.ee.qm.app.QMDBDriverManifest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class QMDBDriverManifestsTest {

    @TempDir
    Path metaDir;

    @Test
    void writtenManifestReadsBackInOrder() throws Exception {
        List<String> ids = List.of("h2_embedded_v3", "h2_embedded");
        QMDBDriverManifest built = QMDBDriverManifests.build(ids);
        Path file = QMDBDriverManifests.write(metaDir, ids);
        QMDBDriverManifest read = QMDBDriverManifest.read(file);
        assertEquals(built, read);
        assertEquals(ids, read.drivers().stream().map(QMDBDriverManifest.DriverDescriptor::id).toList());
        assertEquals("org.h2.Driver", read.drivers().get(0).driverClass());
        Path jar = Path.of(read.drivers().get(1).jars().get(0));
        assertTrue(jar.isAbsolute() && Files.isRegularFile(jar) && jar.endsWith("h2-1.4.200.jar"), jar.toString());

        // A shorter list replaces the earlier manifest whole
        QMDBDriverManifests.write(metaDir, List.of("h2_embedded_v2"));
        assertEquals(List.of("h2_embedded_v2"), QMDBDriverManifest.read(file).drivers().stream().map(QMDBDriverManifest.DriverDescriptor::id).toList());
    }

    @Test
    void unknownDriverFailsWithoutFile() {
        // The unknown second id leaves no manifest file behind, even though the first id is valid.
        assertThrows(DBException.class, () -> QMDBDriverManifests.write(metaDir, List.of("h2_embedded", "h2_embedded_v9")));
        assertFalse(Files.exists(metaDir.resolve("qmdb-drivers.properties")));
    }

    @Test
    void catalogOrderAndPrefixes() {
        assertEquals(List.of("h2_embedded", "h2_embedded_v2", "h2_embedded_v3"), QMDBDriverCatalog.allDriverIds());
        // driverIdsUpTo returns the catalog's prefix up to and including the given id; an id
        // outside the catalog raises IllegalArgumentException.
        assertEquals(List.of("h2_embedded", "h2_embedded_v2"), QMDBDriverCatalog.driverIdsUpTo("h2_embedded_v2"));
        assertThrows(IllegalArgumentException.class, () -> QMDBDriverCatalog.driverIdsUpTo("mariadb"));
    }
}
