/*
 * Fault-injection gate for outgoing BLE packet groups, keyed to pending VERIFIED_COMPLETE_ACK
 * records in the delivery journal. In DROP stage it suppresses the first send whose packets match
 * such a record and writes the SHA-256 of that record's message id to a new proof file. In RESUME
 * stage, construction fails unless that proof matches a still-pending record, and later sends of
 * the same message id are flagged. Callers route every send through dispatch and can then ask
 * durableRecordDrained whether the proven record has left the pending journal. Both public methods
 * are synchronized, so the one-time drop and proof write cannot race.
 */
package app.renbero.desktop.field

import app.renbero.desktop.ble.DesktopBleDeliveryJournal
import app.renbero.desktop.ble.DesktopBleDeliveryKind
import app.renbero.desktop.ble.DesktopBleDeliveryPurpose
import app.renbero.desktop.ble.DesktopBleDeliveryRecord
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.notExists

internal class DesktopBleVerifiedAckFaultController(
    private val stage: DesktopBleAckReplayStage,
    private val journal: DesktopBleDeliveryJournal,
    private val proof: Path?,
) {
    // The proof file holds the SHA-256 digest of the message id whose ACK was dropped.
    private val proofDigest = when (stage) {
        DesktopBleAckReplayStage.NONE -> null
        DesktopBleAckReplayStage.DROP -> {
            require(proof != null && proof.notExists(LinkOption.NOFOLLOW_LINKS))
            null
        }
        DesktopBleAckReplayStage.RESUME -> {
            require(
                proof != null &&
                    proof.isRegularFile(LinkOption.NOFOLLOW_LINKS) &&
                    !proof.isSymbolicLink()
            )
            Files.readAllBytes(proof).also { require(it.size == 32) }
        }
    }
    /**
     * Computed once at construction. It is true only in RESUME and only when some pending
     * VERIFIED_COMPLETE_ACK record's message id hashes to the proof digest; NONE and DROP always
     * give false.
     */
    val restoredVerifiedAckRecord = proofDigest?.let(::matchingRecord) ?: false

    var firstTerminalAckDropped = false
        private set
    var sameMessageIdReplayed = false
        private set

    /**
     * This runs after the property initializers above, so the match result already exists; in
     * RESUME a missing match aborts construction.
     */
    init {
        require(stage != DesktopBleAckReplayStage.RESUME || restoredVerifiedAckRecord) {
            "durable VERIFIED_COMPLETE ACK record does not match the private restart proof"
        }
    }

    @Synchronized
    fun dispatch(packets: List<ByteArray>, send: () -> Boolean): Boolean {
        // singleOrNull yields null for zero or for several matching records, so ambiguous packet
        // groups are never dropped or flagged.
        val record = journal.snapshot(DesktopBleDeliveryKind.PENDING).singleOrNull { candidate ->
            candidate.purpose == DesktopBleDeliveryPurpose.VERIFIED_COMPLETE_ACK &&
                candidate.samePackets(packets)
        }
        if (
            stage == DesktopBleAckReplayStage.DROP &&
            !firstTerminalAckDropped &&
            record != null
        ) {
            // The proof is written before the flag is set; if CREATE_NEW fails because the file
            // exists, the flag stays false, send is not called and the IOException propagates.
            writeProof(record.messageId)
            firstTerminalAckDropped = true
            // Returning false without calling send makes the caller see a failed delivery, forcing
            // a later retry.
            return false
        }
        if (
            stage == DesktopBleAckReplayStage.RESUME &&
            record != null &&
            proofDigest?.let { messageIdDigest(record.messageId).contentEquals(it) } == true
        ) {
            // Only recorded; the replay is still sent below.
            sameMessageIdReplayed = true
        }
        return send()
    }

    @Synchronized
    @Throws(IOException::class)
    fun durableRecordDrained(): Boolean {
        // Returns false when no valid digest is available (NONE stage, or DROP before the proof
        // exists); otherwise returns true once no pending record hashes to it.
        val expected = currentProofDigest() ?: return false
        return !matchingRecord(expected)
    }

    @Throws(IOException::class)
    private fun currentProofDigest(): ByteArray? {
        // RESUME reuses the construction-time digest; in DROP the file written by writeProof is
        // re-read on each call.
        proofDigest?.let { return it }
        return proof?.takeIf {
            it.isRegularFile(LinkOption.NOFOLLOW_LINKS) &&
                !it.isSymbolicLink()
        }?.let { file ->
            Files.readAllBytes(file).takeIf { it.size == 32 }
        }
    }

    private fun matchingRecord(expectedDigest: ByteArray): Boolean =
        journal.snapshot(DesktopBleDeliveryKind.PENDING).any { record ->
            record.purpose == DesktopBleDeliveryPurpose.VERIFIED_COMPLETE_ACK &&
                messageIdDigest(record.messageId).contentEquals(expectedDigest)
        }

    private fun writeProof(messageId: ByteArray) {
        val output = requireNotNull(proof)
        Files.write(
            output,
            messageIdDigest(messageId),
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
        )
        if ("posix" in output.fileSystem.supportedFileAttributeViews()) {
            // Narrows the proof to owner read/write, only where the file system supports POSIX
            // attributes.
            Files.setPosixFilePermissions(output, PosixFilePermissions.fromString("rw-------"))
        }
    }

    private fun messageIdDigest(messageId: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(messageId)

    /**
     * Order matters: packets are compared pairwise by content after an equal-count check.
     */
    private fun DesktopBleDeliveryRecord.samePackets(packets: List<ByteArray>): Boolean =
        this.packets.size == packets.size && this.packets.zip(packets).all { (left, right) ->
            left.contentEquals(right)
        }
}
