/*
 * Keeps confirmed LAN peers in an ordered map mirrored to one sealed file. The map is loaded at
 * construction, and every change is written back at once and undone in memory if the write fails.
 * Readers get copies of signing keys, so stored keys cannot be changed from outside. Lookups
 * lowercase their hex arguments to match the keys the map holds.
 */
package app.renbero.desktop.lan

import app.renbero.desktop.file.DesktopSecretStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Path

/**
 * Peers whose SAS was confirmed on both devices: peer id, Noise fingerprint and Ed25519 signing
 * key, kept encrypted under [root]. A signing key is handed out only while the peer presents the
 * same Noise fingerprint it was confirmed with.
 */
class DesktopLanTrustStore(root: Path, secretStore: DesktopSecretStore) {
    private val file = DesktopLanSealedFile(root.resolve(FILE_NAME), secretStore, KEY_NAME)
    private val identities = linkedMapOf<String, DesktopLanTrustedIdentity>()

    init {
        // A file that fails authentication or has the wrong size throws here, so the store is
        // never built from a damaged file.
        file.read()?.let(::decode)?.forEach { identities[it.peerIdHex] = it }
    }

    @Synchronized
    fun trustedPeerIds(): Set<String> = identities.keys.toSet()

    @Synchronized
    fun trustedIdentities(): List<DesktopLanTrustedIdentity> =
        identities.values.map { it.copy(signingPublicKey = it.signingPublicKey.copyOf()) }

    /**
     * A fingerprint given in uppercase still matches; any other fingerprint, or an unknown peer,
     * returns null.
     */
    @Synchronized
    fun trustedSigningKey(peerIdHex: String, noiseFingerprint: String): ByteArray? =
        identities[peerIdHex.lowercase()]
            ?.takeIf { it.noiseFingerprint == noiseFingerprint.lowercase() }
            ?.signingPublicKey?.copyOf()

    /** A later confirmation of the same peer replaces the earlier record. */
    @Synchronized
    fun remember(peerIdHex: String, noiseFingerprint: String, signingPublicKey: ByteArray) {
        // A signing key that is not exactly 32 bytes throws here, before the map changes.
        val identity = DesktopLanTrustedIdentity(
            peerIdHex = normalizedHex(peerIdHex, 16, "peer id"),
            noiseFingerprint = normalizedHex(noiseFingerprint, 64, "Noise fingerprint"),
            signingPublicKey = signingPublicKey.copyOf().also { require(it.size == SIGNING_KEY_BYTES) },
        )
        // put returns the replaced record, which the rollback needs in order to restore it.
        val previous = identities.put(identity.peerIdHex, identity)
        persistOrRollback(identity.peerIdHex, previous)
    }

    @Synchronized
    fun forget(peerIdHex: String): Boolean {
        val peer = peerIdHex.lowercase()
        val previous = identities.remove(peer) ?: return false
        persistOrRollback(peer, previous)
        return true
    }

    // Memory never keeps a change that did not reach the disk.
    private fun persistOrRollback(peer: String, previous: DesktopLanTrustedIdentity?) {
        try {
            file.write(encode())
        } catch (error: Exception) {
            // A newly added peer is removed again, and a replaced or forgotten one is restored;
            // then the write failure reaches the caller.
            if (previous == null) identities.remove(peer) else identities[peer] = previous
            throw error
        }
    }

    // Records of 8 peer-id bytes, 32 fingerprint bytes and 32 signing-key bytes after a count.
    private fun encode(): ByteArray = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).run {
            // Example: two peers encode to 4 + 2 × 72 = 148 bytes.
            writeInt(identities.size)
            identities.values.forEach {
                write(it.peerIdHex.hexToByteArray())
                write(it.noiseFingerprint.hexToByteArray())
                write(it.signingPublicKey)
            }
        }
    }.toByteArray()

    private fun decode(clear: ByteArray): List<DesktopLanTrustedIdentity> {
        val input = DataInputStream(ByteArrayInputStream(clear))
        val count = input.readInt()
        // The size must match the count exactly, so trailing or missing bytes throw instead of
        // yielding a partial list.
        require(count >= 0 && clear.size == 4 + count * RECORD_BYTES) { "invalid LAN trust store" }
        // toHexString gives lowercase hex, the same form that lookups lowercase their arguments
        // to.
        return List(count) {
            DesktopLanTrustedIdentity(
                peerIdHex = input.readNBytes(8).toHexString(),
                noiseFingerprint = input.readNBytes(32).toHexString(),
                signingPublicKey = input.readNBytes(SIGNING_KEY_BYTES),
            )
        }
    }

    private companion object {
        const val FILE_NAME = "lan-trust.colt"
        const val KEY_NAME = "lan-trust-store-v1"
        const val SIGNING_KEY_BYTES = 32
        const val RECORD_BYTES = 8 + 32 + SIGNING_KEY_BYTES
    }
}
