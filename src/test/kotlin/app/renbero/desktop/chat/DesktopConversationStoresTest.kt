/*
 * Checks the draft store, the archive set, the scheduled-message store and the search function
 * against real files in a temporary directory. Each store is written, closed by use and opened
 * again on the same path, so every assertion after a reopen shows what was persisted rather than
 * what was held in memory. All stores get their key from one in-memory secret store whose map
 * outlives each instance, so a reopened store receives the same key and reads a tampered file with
 * the right key.
 */
package app.renbero.desktop.chat

import app.renbero.desktop.file.DesktopSecretStore
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DesktopConversationStoresTest {
    @TempDir lateinit var dir: Path

    /**
     * Keys live here by name for the whole test. getOrPut creates a random key of the requested
     * size only once. copyOf gives every caller its own array, so a store that wipes or changes it
     * leaves the kept key intact.
     */
    private val keys = mutableMapOf<String, ByteArray>()
    private val secrets = object : DesktopSecretStore {
        override fun loadOrCreate(name: String, size: Int) = keys.getOrPut(name) { Random.nextBytes(size) }.copyOf()
    }
    /**
     * Both ids have 16 hex digits. The first contains upper-case letters, which the stores hand
     * back lower-cased.
     */
    private val peer = "00AB12CD34EF5678"
    private val other = "1122334455667788"

    @Test
    fun draftsAndArchiveSurviveRestartAndRefuseTampering() {
        DesktopConversationDraftStore(dir, secrets).use { drafts ->
            assertTrue(drafts.setDraft(peer, "недописанное сообщение"))
            assertTrue(drafts.setDraft(other, "второй черновик"))
            // An empty text is accepted and reads back as an empty string after a reopen.
            assertTrue(drafts.setDraft(other, ""))
            assertFailsWith<IllegalArgumentException> { drafts.setDraft("not-a-peer", "текст") }
            // A NUL character inside the text is refused, just like a malformed peer id.
            assertFailsWith<IllegalArgumentException> { drafts.setDraft(peer, "a\u0000b") }
        }
        DesktopConversationDraftStore(dir, secrets).use { drafts ->
            // Ids differing only in case name the same draft.
            assertEquals("недописанное сообщение", drafts.draftFor(peer.lowercase()))
            assertEquals("", drafts.draftFor(other))
        }
        val draftFile = dir.resolve("drafts.codr")
        // Adds one to the byte at index 20 of the sealed draft file, so the next open must throw
        // SecurityException instead of returning altered drafts.
        Files.write(draftFile, Files.readAllBytes(draftFile).also { it[20] = (it[20] + 1).toByte() })
        assertFailsWith<SecurityException> { DesktopConversationDraftStore(dir, secrets) }
        val archiveDir = dir.resolve("archive")
        DesktopConversationArchiveStore(archiveDir, secrets).use { archive ->
            assertTrue(archive.setArchived(peer, true))
            assertTrue(archive.setArchived(other, true))
            // Archiving and then unarchiving leaves this peer out, so only the first peer remains
            // after the reopen.
            assertTrue(archive.setArchived(other, false))
            assertFailsWith<IllegalArgumentException> { archive.setArchived("xyz", true) }
        }
        DesktopConversationArchiveStore(archiveDir, secrets).use { archive ->
            assertEquals(setOf(peer.lowercase()), archive.snapshot())
            assertTrue(archive.clear())
            assertEquals(emptySet(), archive.snapshot())
        }
        // A third open shows that clear was persisted, not only applied in memory.
        DesktopConversationArchiveStore(archiveDir, secrets).use { assertEquals(emptySet(), it.snapshot()) }
    }

    @Test
    fun archiveRefusesOneMorePeerThanItsLimitAndStillOpens() {
        // These are 10,000 distinct valid ids: 0 formats as sixteen zeros and 9999 formats as
        // 000000000000270f.
        val full = (0 until 10_000).map { "%016x".format(it) }
        DesktopConversationArchiveStore(dir, secrets).use { archive ->
            full.forEach { assertTrue(archive.setArchived(it, true)) }
            // The next peer is refused with an exception rather than a false return, and the set
            // keeps exactly the 10,000 it already held.
            assertFailsWith<IllegalArgumentException> { archive.setArchived(other, true) }
            assertEquals(full.toSet(), archive.snapshot())
        }
        DesktopConversationArchiveStore(dir, secrets).use { assertEquals(full.toSet(), it.snapshot()) }
    }

    @Test
    fun scheduledMessagesComeDueInOrderUntilAcceptedAndSurviveRestart() {
        fun scheduled(id: String, sendAtMs: Long, text: String = "в $sendAtMs") =
            DesktopScheduledConversationMessage(id, peer, createdAtMs = 1_000, sendAtMs = sendAtMs, text = text)
        val late = scheduled("00000000000000a1", 9_000)
        // The upper-case letter in this id comes back lower-cased, so it sorts and is reported as
        // ...a2.
        val early = scheduled("00000000000000A2", 5_000)
        val tie = scheduled("00000000000000a0", 5_000)
        DesktopConversationScheduleStore(dir, secrets).use { schedule ->
            listOf(late, early, tie).forEach { assertTrue(schedule.schedule(it)) }
            assertTrue(schedule.schedule(late), "the same message again is accepted")
            assertFalse(schedule.schedule(late.copy(text = "другое")), "an id reused for other content is refused")
            // A send time not after creation, or past the 30-day horizon, is refused.
            assertFailsWith<IllegalArgumentException> { schedule.schedule(scheduled("00000000000000b0", 1_000)) }
            // createdAtMs is 1,000, so this send time lies exactly one millisecond past
            // MAX_HORIZON_MS.
            assertFailsWith<IllegalArgumentException> { schedule.schedule(scheduled("00000000000000b1", 1_001 + DesktopConversationScheduleStore.MAX_HORIZON_MS)) }
            assertEquals(emptyList(), schedule.due(4_999))
            // Both messages due at 5,000 come back with the tie broken by id, ...a0 before ...a2.
            // The message at 9,000 is not yet due.
            assertEquals(listOf("00000000000000a0", "00000000000000a2"), schedule.due(5_000).map { it.messageIdHex })
            // With limit 1 only the earliest message is returned, although all three are due at
            // 10,000.
            assertEquals(listOf("00000000000000a0"), schedule.due(10_000, limit = 1).map { it.messageIdHex })
            // The id is matched case-insensitively. Only ...a0 is accepted, so ...a2 stays due
            // even though it was returned twice.
            assertTrue(schedule.markAccepted("00000000000000A0"))
        }
        DesktopConversationScheduleStore(dir, secrets).use { schedule ->
            // A due message not yet accepted comes back after a restart.
            assertEquals(listOf("00000000000000a2", "00000000000000a1"), schedule.due(10_000).map { it.messageIdHex })
            assertTrue(schedule.cancel("00000000000000a1"))
            // The accepted and the cancelled messages are both gone. The remaining entry is stored
            // with its ids lower-cased.
            assertEquals(listOf(early.copy(messageIdHex = "00000000000000a2", peerIdHex = peer.lowercase())), schedule.snapshot())
        }
        // The store is reopened with room for one entry while ...a2 is still stored, so schedule
        // returns false instead of throwing.
        DesktopConversationScheduleStore(dir, secrets, maxEntries = 1).use { schedule ->
            assertFalse(schedule.schedule(scheduled("00000000000000c0", 2_000)), "a full schedule refuses more")
        }
    }

    @Test
    fun searchFindsEveryWordIgnoringCaseNewestFirstAndSkipsDeletedMessages() {
        fun message(id: Int, timestampMs: Long, text: String, deleted: Boolean = false) = DesktopChatMessage(
            messageIdHex = "%032x".format(id), peerIdHex = peer.lowercase(), outgoing = id % 2 == 0, timestampMs = timestampMs,
            text = text, delivery = DesktopMessageDelivery.DELIVERED, deletedForEveryone = deleted,
        )
        val messages = listOf(
            message(1, 100, "Встреча завтра в офисе"),
            message(2, 300, "ВСТРЕЧА перенесена, офис закрыт"),
            message(3, 200, "встреча отменена"),
            message(4, 400, "встреча в офисе", deleted = true),
        )
        // Every word must occur somewhere in the text, with case ignored. Message 1 holds the
        // second word only inside a longer word and still matches, message 3 lacks it, and message
        // 4 is deleted. Message 2 (at 300) comes before message 1 (at 100).
        assertEquals(listOf(2, 1), searchDesktopConversation(messages, "  встреча   ОФИС ").map { it.messageIdHex.toInt(16) })
        // Three live messages match; newest first they are 2, 3 and 1, and the limit keeps 2 and
        // 3.
        assertEquals(listOf(2, 3), searchDesktopConversation(messages, "встреча", limit = 2).map { it.messageIdHex.toInt(16) })
        // Leading, trailing and repeated spaces are dropped, so a blank query has no words and
        // yields no results.
        assertEquals(emptyList(), searchDesktopConversation(messages, "   "))
        assertEquals(emptyList(), searchDesktopConversation(messages, "отпуск"))
    }
}
