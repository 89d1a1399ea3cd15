/*
 * Holds shared helpers and timing constants: SHA-256 digests, replay and retry intervals in
 * nanoseconds, and lowercase hex conversion in both directions.
 */
package app.renbero.desktop.field

import java.security.MessageDigest
import java.util.concurrent.TimeUnit

private fun sha256(bytes: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(bytes)

private val TRUST_CONTROL_REPLAY_INTERVAL_NANOS: Long = TimeUnit.SECONDS.toNanos(2)

private const val ACK_REPLAY_PROOF_FILE = "terminal-ack-message-id-sha256.bin"

private const val ACK_REPLAY_PROOF_BYTES = 32

/**
 * One second, the same as the default drain period of the receive completion gate.
 */
private const val RECEIVE_ACK_DRAIN_STABLE_NANOS = 1_000_000_000L

private const val INCOMING_RETRY_INTERVAL_NANOS = 5_000_000_000L

private const val ANNOUNCE_RETRY_INTERVAL_NANOS = 10_000_000_000L

private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Accepts only exactly 32 lowercase hex digits, so uppercase input fails the require; "ff" becomes
 * byte -1, which undoes hex().
 */
private fun String.hexBytes16(): ByteArray {
    require(length == 32 && all { it in "0123456789abcdef" })
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
