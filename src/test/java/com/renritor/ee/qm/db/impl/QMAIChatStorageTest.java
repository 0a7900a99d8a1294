/*
 * Tests AI chat storage in the embedded query manager service on three kinds of database: the
 * managed server (null config), a private in-memory H2 database and an H2 file. Helpers build tiny
 * real PNG and JPEG attachments, metrics entries, messages whose role alternates by id, and
 * conversation histories. count and execute reach the QM tables directly through the model's
 * connection to check rows. The cases cover saving, full and summary loading, and image files kept
 * per batch in an artifact folder versus inline images. They also cover soft deletion, per-user
 * isolation, message order, metrics range queries and rollback of failed writes.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.QMTestSupport;
import com.renritor.ee.qm.app.QMChatImageFiles;
import com.renritor.ee.qm.db.model.QMDatabaseConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIImageAttachment;
import org.jkiss.dbeaver.model.ai.qm.*;
import org.jkiss.dbeaver.model.qm.QMSessionInfo;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.jkiss.dbeaver.model.ai.qm.QMAIChatRole.*;
import static org.junit.jupiter.api.Assertions.*;

class QMAIChatStorageTest {

    /**
     * Fixed base instant, so sent times and metrics windows are exact offsets from it.
     */
    static final Instant T0 = Instant.parse("2026-01-10T10:00:00Z");

    @TempDir
    Path workspace;
    /**
     * Set by start() and cast to QMEmbeddedService for the chat methods that QMService lacks.
     */
    QMEmbeddedService service;

    @AfterEach
    void tearDown() {
        QMTestSupport.stopHost();
    }

    static AIImageAttachment image(String name, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 2x2 RGB image in the given format, so the bytes pass the image validation that
        // the inline test shows rejecting bad data.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), format, out);
        return AIImageAttachment.fromBytes(name, out.toByteArray());
    }

    static QMAIMessageMeta meta(String type, String engine) {
        // All numbers are fixed, so two calls with the same type and engine build equal entries
        // for assertEquals.
        return new QMAIMessageMeta(type, engine, "model-1", 10, Duration.ofMillis(250), 100, 5, 40, 2, Map.of("id", "r1"));
    }

    static QMAIChatMessage message(int id, int second, List<QMAIMessageMeta> meta, List<AIImageAttachment> images) {
        // Odd ids are USER and even ids ASSISTANT, e.g. 1 gives USER and 2 ASSISTANT; sent at T0
        // plus the given seconds, not deleted.
        return new QMAIChatMessage(id, "text " + id, "shown " + id, id % 2 == 1 ? USER : ASSISTANT, null, null,
            T0.plusSeconds(second), false, meta, images);
    }

    static QMAIConversationHistory chat(UUID id, Set<QMAIContextObject> context, QMAIChatMessage... messages) {
        // The next message id is the message count plus one, e.g. one message gives 2; the list is
        // a mutable copy.
        return new QMAIConversationHistory(id.toString(), "Chat", "prompt", new QMAIDataSource("General", "pg"),
            new ArrayList<>(List.of(messages)), new QMAIContext("{\"a\":1}", context), "profile", "openai", messages.length + 1, false);
    }

    String start(QMDatabaseConfig config) throws Exception {
        service = (QMEmbeddedService) QMTestSupport.startHost(workspace, config);
        return QMTestSupport.openSession(service);
    }

    static QMDatabaseConfig memoryConfig() {
        QMDatabaseConfig config = new QMDatabaseConfig();
        config.setDriver("h2_embedded_v3");
        // A random name per call keeps tests from sharing an in-memory database; DB_CLOSE_DELAY=-1
        // keeps it alive when the last connection closes.
        config.setUrl("jdbc:h2:mem:qm" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        return config;
    }

    static long count(String sql) throws Exception {
        try (Connection db = QMDBModel.getInstance().getDatabaseConnection();
             ResultSet rs = db.createStatement().executeQuery(sql)) {
            // Expects a single-row aggregate such as COUNT(*).
            rs.next();
            return rs.getLong(1);
        }
    }

    static void execute(String sql) throws Exception {
        try (Connection db = QMDBModel.getInstance().getDatabaseConnection()) {
            db.createStatement().executeUpdate(sql);
        }
    }

    static List<String> dirs(Path folder) throws Exception {
        try (var list = Files.list(folder)) {
            return list.map(p -> p.getFileName().toString()).toList();
        }
    }

    @Test
    void chatStorageOnTheManagedDatabase() throws Exception {
        // A null config runs on the managed server database.
        String session = start(null);
        UUID id = UUID.randomUUID();
        String cid = id.toString();
        AIImageAttachment png = image("a.png", "png"), jpeg = image("b.jpg", "jpeg");
        QMAIChatMessage first = message(1, 0, null, List.of(png, jpeg));
        QMAIChatMessage second = message(2, 1, List.of(meta("chat", "openai")), null);
        QMAIContextObject table = new QMAIContextObject("public.t", QMAIContextObjectType.TABLE);
        service.saveConversation(session, chat(id, Set.of(table), first));
        // The second save repeats the first message and adds one more message and a schema context
        // object.
        service.saveConversation(session, chat(id, Set.of(table, new QMAIContextObject("public", QMAIContextObjectType.SCHEMA)), first, second));

        QMAIConversationHistory found = service.findConversations(session).getFirst();
        assertEquals(List.of(first, second), found.getMessages());
        assertEquals(new QMAIDataSource("General", "pg"), found.getDataSource());
        // A full load carries images, while the summary at 738 leaves them unloaded and the
        // message images null.
        assertTrue(found.isImagesLoaded());
        QMAIConversationHistory summary = service.findConversationSummaries(session).getFirst();
        assertFalse(summary.isImagesLoaded());
        assertNull(summary.getMessages().getFirst().images());
        // Images are keyed by message id; only message 1 had any.
        assertEquals(Map.of(1, List.of(png, jpeg)), service.findConversationImages(session, id));

        service.appendMessages(cid, List.of(message(3, 2, null, List.of(png))));
        // The artifact folder is derived from the managed database path under the workspace's
        // .metadata, with one subfolder per conversation id.
        Path chatImages = QMChatImageFiles.getDirectory(workspace.resolve(".metadata/qmdb/qmdb")).resolve(cid);
        List<String> batches = dirs(chatImages);
        // Two batch folders: one written by the save and one by the append.
        assertEquals(2, batches.size());
        service.deleteMessage(cid, 3);
        List<String> left = dirs(chatImages);
        assertEquals(1, left.size());
        // Deleting message 3 removed only its own batch folder.
        assertTrue(batches.containsAll(left));

        // A missing artifact file: the other image comes back, and the host warns once
        Files.delete(chatImages.resolve(left.getFirst()).resolve("1.jpeg"));
        int warnings = DBWorkbench.getPlatformUI().getWarnings().size();
        assertEquals(Map.of(1, List.of(png)), service.findConversationImages(session, id));
        assertEquals(warnings + 1, DBWorkbench.getPlatformUI().getWarnings().size());

        service.extendContext(cid, Set.of(table, new QMAIContextObject("public.u", QMAIContextObjectType.TABLE)));
        // Three context rows: public.t, public and public.u, with the repeated table not stored
        // again.
        assertEquals(3, count("SELECT COUNT(*) FROM QM_AI_CONTEXT_HISTORY"));
        service.renameConversation(cid, "n".repeat(150));
        service.changeConversationProfile(cid, "profile-2", "claude");
        found = service.findConversations(session).getFirst();
        // The 150-character name was cut to 100.
        assertEquals("n".repeat(100), found.getCaption());
        assertEquals(List.of("profile-2", "claude"), List.of(found.getProfileId(), found.getEngineId()));
        assertEquals(List.of(meta("chat", "openai")), service.getConversationHistoryMeta(id));
        // The window from T0 to T0+5 takes in message 2, sent at T0+1, which holds the only
        // metrics entry.
        assertEquals(List.of(meta("chat", "openai")), service.getConversationHistoryMeta(session, "openai", T0, T0.plusSeconds(5)));

        service.deleteConversation(cid);
        assertEquals(List.of(), service.findConversations(session));
        assertFalse(Files.exists(chatImages));
        // The chat row stays with IS_DELETED = 'Y' while its artifact folder is gone.
        assertEquals(1, count("SELECT COUNT(*) FROM QM_AI_CONVERSATION WHERE IS_DELETED = 'Y'"));
    }

    @Test
    void inlineImagesWithoutArtifactFolder() throws Exception {
        String session = start(memoryConfig());
        UUID id = UUID.randomUUID();
        AIImageAttachment png = image("a.png", "png");
        service.saveConversation(session, chat(id, Set.of(), message(1, 0, null, List.of(png)), message(2, 1, null, List.of(png))));
        // No row lacks inline images or has artifact references, so both messages stored their
        // images inline.
        assertEquals(0, count("SELECT COUNT(*) FROM QM_AI_CONVERSATION_MESSAGE WHERE IMAGES IS NULL OR IMAGE_ARTIFACTS IS NOT NULL"));
        assertEquals(List.of(png), service.findConversations(session).getFirst().getMessages().get(1).images());
        assertEquals(Map.of(1, List.of(png), 2, List.of(png)), service.findConversationImages(session, id));

        // Inline images that fail validation are left out, and the host warns
        execute("UPDATE QM_AI_CONVERSATION_MESSAGE SET IMAGES = '[{\"name\":\"x\",\"mediaType\":\"image/png\",\"data\":\"AAAA\"}]' WHERE MESSAGE_ID = 2");
        int warnings = DBWorkbench.getPlatformUI().getWarnings().size();
        assertEquals(Map.of(1, List.of(png)), service.findConversationImages(session, id));
        assertEquals(warnings + 1, DBWorkbench.getPlatformUI().getWarnings().size());
    }

    @Test
    void anonymousAndOtherUsers() throws Exception {
        String session = start(memoryConfig());
        // Anonymous user name.
        String anonymous = service.openSession(new QMSessionInfo("@anonymous@", null, "127.0.0.1"));
        String other = service.openSession(new QMSessionInfo("other", null, "127.0.0.1"));
        UUID id = UUID.randomUUID();
        QMAIConversationHistory chat = chat(id, Set.of(), message(1, 0, List.of(meta("chat", "openai")), List.of(image("a.png", "png"))));
        service.saveConversation(anonymous, chat);
        // A save from the anonymous session writes no row.
        assertEquals(0, count("SELECT COUNT(*) FROM QM_AI_CONVERSATION"));
        service.saveConversation(session, chat);
        assertEquals(List.of(), service.findConversations(anonymous));
        assertEquals(List.of(), service.findConversationSummaries(anonymous));
        assertEquals(Map.of(), service.findConversationImages(anonymous, id));
        // Another user neither sees the chat nor takes it over
        assertEquals(List.of(), service.findConversations(other));
        assertEquals(Map.of(), service.findConversationImages(other, id));
        assertEquals(List.of(), service.getConversationHistoryMeta(other, "openai", T0, T0.plusSeconds(5)));
        // Saving a chat id owned by another user throws, and the count at 809 shows nothing was
        // added.
        assertThrows(DBException.class, () -> service.saveConversation(other, chat(id, Set.of(), message(1, 0, null, null), message(2, 1, null, null))));
        assertEquals(1, count("SELECT COUNT(*) FROM QM_AI_CONVERSATION_MESSAGE"));
    }

    @Test
    void appendOrderAndMetricsRange() throws Exception {
        String session = start(memoryConfig());
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // Chat a holds two metrics entries with different engines on its first message.
        service.saveConversation(session, chat(a, Set.of(), message(1, 0, List.of(meta("chat", "openai"), meta("title", "claude")), null)));
        // A message flagged deleted is stored once, however often its chat is saved
        QMAIChatMessage deleted = new QMAIChatMessage(2, "x", "x", ASSISTANT, null, null, T0.plusSeconds(11), true, null, null);
        // Chat b is saved twice with a deleted message, yet the count at 821 stays at 2.
        service.saveConversation(session, chat(b, Set.of(), message(1, 10, null, null), deleted));
        service.saveConversation(session, chat(b, Set.of(), message(1, 10, null, null), deleted));
        assertEquals(2, count("SELECT COUNT(*) FROM QM_AI_CONVERSATION_MESSAGE WHERE CONVERSATION_ID = '" + b + "'"));
        // Empty append and extend calls return without error.
        service.appendMessages(a.toString(), List.of());
        service.extendContext(a.toString(), Set.of());
        service.appendMessages(a.toString(), List.of(message(2, 20, List.of(meta("chat", "openai")), null), message(3, 30, null, null)));
        List<QMAIConversationHistory> found = service.findConversations(session);
        // After the append, a lists before b.
        assertEquals(List.of(a.toString(), b.toString()), found.stream().map(QMAIConversationHistory::getId).toList());
        // Messages 1 to 3 leave 4 as the next id.
        assertEquals(4, found.getFirst().getNextMessageId());
        assertEquals(3, found.getFirst().getMessages().size());
        // One engine, SENT_AT in [from, to), soft-deleted chats included
        service.deleteConversation(a.toString());
        // In [T0, T0+20) only message 1, at T0, has an openai entry; message 2's at T0+20 falls
        // outside the exclusive end and the claude entry is filtered out, even though chat a is
        // now deleted.
        assertEquals(List.of(meta("chat", "openai")), service.getConversationHistoryMeta(session, "openai", T0, T0.plusSeconds(20)));
    }

    @Test
    void failedWritesRollBackAndRemoveTheirImages() throws Exception {
        // H2 file database, so images go to an artifact folder beside it.
        String session = start(QMTestSupport.h2FileConfig(workspace.resolve("qm/qmdb"), "h2_embedded_v3"));
        UUID id = UUID.randomUUID();
        List<AIImageAttachment> png = List.of(image("a.png", "png"));
        // TYPE takes 64 characters: the metrics insert fails after the image files were written
        List<QMAIMessageMeta> bad = List.of(meta("t".repeat(100), "openai"));
        assertThrows(DBException.class, () -> service.saveConversation(session, chat(id, Set.of(), message(1, 0, bad, png))));
        service.saveConversation(session, chat(id, Set.of(), message(1, 0, null, png)));
        // Append with the bad metrics fails like the save did.
        assertThrows(DBException.class, () -> service.appendMessages(id.toString(), List.of(message(2, 1, bad, png))));
        assertEquals(1, count("SELECT COUNT(*) FROM QM_AI_CONVERSATION_MESSAGE"));
        // Only the batch folder of the one successful save is left.
        assertEquals(1, dirs(QMChatImageFiles.getDirectory(workspace.resolve("qm/qmdb")).resolve(id.toString())).size());
    }
}
