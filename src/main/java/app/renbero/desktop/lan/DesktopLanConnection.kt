/*
 * Sets up an authenticated, encrypted TCP link between two LAN peers and then carries messages
 * over it. Both connect, which dials out, and accept, which takes an already accepted socket, hand
 * off to establish. establish swaps HELLO frames carrying 8-byte peer ids and runs three Noise
 * handshake messages. It then checks that the remote static key hashes to the announced id and
 * splits the handshake into a send cipher and a receive cipher. The resulting connection exposes
 * the remote key, its fingerprint and a six-digit comparison code, and send and receive each move
 * one NOISE_DATA frame.
 */
package app.renbero.desktop.lan

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket

class DesktopLanConnection private constructor(
    private val socket: Socket,
    private val input: DataInputStream,
    private val output: DataOutputStream,
    val localPeerId: ByteArray,
    val remotePeerId: ByteArray,
    val remoteNoisePublicKey: ByteArray,
    /** Hex SHA-256 of the remote Noise static key. */
    val remoteFingerprint: String,
    /** Human-checkable numeric comparison code derived from the Noise transcript. */
    val pairingSas: String,
    /** Raw Noise handshake hash. */
    val pairingTranscriptHash: ByteArray,
    private val sendCipher: DesktopNoiseCipher,
    private val receiveCipher: DesktopNoiseCipher,
) : Closeable {
    /**
     * Separate locks let one thread block in receive while another sends. Each cipher is used only
     * under its own lock, so concurrent sends cannot interleave encryption and frame writes.
     */
    private val sendLock = Any()
    private val receiveLock = Any()

    fun send(clear: ByteArray) {
        // Cleartext must be 1 to MAX_CLEAR_BYTES bytes; an empty message throws
        // IllegalArgumentException before anything is encrypted.
        require(clear.isNotEmpty() && clear.size <= MAX_CLEAR_BYTES)
        synchronized(sendLock) {
            DesktopLanFrameCodec.write(
                output,
                DesktopLanFrame(
                    DesktopLanFrameType.NOISE_DATA,
                    localPeerId,
                    sendCipher.encrypt(ByteArray(0), clear),
                ),
            )
        }
    }

    fun receive(): ByteArray = synchronized(receiveLock) {
        val frame = DesktopLanFrameCodec.read(input)
        // Any frame that is not NOISE_DATA from the authenticated peer id fails here, before the
        // cipher sees it.
        require(
            frame.type == DesktopLanFrameType.NOISE_DATA &&
                frame.sourcePeerId.contentEquals(remotePeerId),
        ) { "unexpected authenticated LAN frame" }
        receiveCipher.decrypt(ByteArray(0), frame.payload).also {
            require(it.isNotEmpty() && it.size <= MAX_CLEAR_BYTES)
        }
    }

    override fun close() {
        sendCipher.destroy()
        receiveCipher.destroy()
        socket.close()
    }

    companion object {
        const val DEFAULT_PORT = 44555
        /**
         * Sits 16 bytes under DesktopLanFrame.MAX_PAYLOAD_BYTES, which is 65,536.
         */
        private const val MAX_CLEAR_BYTES = 65_520

        fun connect(
            address: InetSocketAddress,
            identity: DesktopLanIdentity,
            timeoutMs: Int = 10_000,
        ): DesktopLanConnection {
            val socket = Socket()
            socket.connect(address, timeoutMs)
            // The same timeout bounds every read during the handshake; establish clears it once
            // the handshake has succeeded.
            socket.soTimeout = timeoutMs
            return establish(socket, identity, DesktopNoiseRole.INITIATOR)
        }

        fun accept(
            socket: Socket,
            identity: DesktopLanIdentity,
            timeoutMs: Int = 10_000,
        ): DesktopLanConnection {
            socket.soTimeout = timeoutMs
            return establish(socket, identity, DesktopNoiseRole.RESPONDER)
        }

        private fun establish(
            socket: Socket,
            identity: DesktopLanIdentity,
            role: DesktopNoiseRole,
        ): DesktopLanConnection {
            try {
                val input = DataInputStream(socket.getInputStream().buffered())
                val output = DataOutputStream(socket.getOutputStream().buffered())
                val hello = DesktopLanFrame(DesktopLanFrameType.HELLO, identity.peerId, ByteArray(0))
                // The initiator writes its HELLO before reading and the responder reads before
                // writing, so the two sides take turns.
                val remoteHello =
                    if (role == DesktopNoiseRole.INITIATOR) {
                        DesktopLanFrameCodec.write(output, hello)
                        DesktopLanFrameCodec.read(input)
                    } else {
                        DesktopLanFrameCodec.read(input).also {
                            DesktopLanFrameCodec.write(output, hello)
                        }
                    }
                // The reply must be an empty HELLO, and its peer id must differ from the local
                // one. The id is only a claim until it is checked after the handshake.
                require(remoteHello.type == DesktopLanFrameType.HELLO && remoteHello.payload.isEmpty())
                require(!remoteHello.sourcePeerId.contentEquals(identity.peerId)) {
                    "refusing a looped-back identity"
                }

                val noise = DesktopNoiseHandshake(role, identity.staticKeyPair)
                // Handshake messages alternate: the initiator writes, reads, writes, and the
                // responder reads, writes, reads. Every incoming handshake frame must carry the
                // peer id from the HELLO.
                if (role == DesktopNoiseRole.INITIATOR) {
                    writeHandshake(output, identity.peerId, noise.write())
                    noise.read(readHandshake(input, remoteHello.sourcePeerId))
                    writeHandshake(output, identity.peerId, noise.write())
                } else {
                    noise.read(readHandshake(input, remoteHello.sourcePeerId))
                    writeHandshake(output, identity.peerId, noise.write())
                    noise.read(readHandshake(input, remoteHello.sourcePeerId))
                }
                val remoteStatic = noise.remoteStatic()
                // The authenticated id is the first 8 bytes of SHA-256 over the remote static key,
                // matching the 8-byte size DesktopLanFrame requires. A HELLO that claimed any
                // other id aborts the connection.
                val authenticatedPeer = DesktopNoiseCrypto.sha256(remoteStatic).copyOf(8)
                require(authenticatedPeer.contentEquals(remoteHello.sourcePeerId)) {
                    "LAN hello identity does not match Noise static key"
                }
                // The initiator sends with the first cipher and receives with the second, and the
                // responder does the reverse, so each side's send cipher pairs with the other
                // side's receive cipher.
                val (first, second) = noise.split()
                val sendCipher =
                    if (role == DesktopNoiseRole.INITIATOR) {
                        first
                    } else {
                        second
                    }
                val receiveCipher =
                    if (role == DesktopNoiseRole.INITIATOR) {
                        second
                    } else {
                        first
                    }
                val transcriptHash = noise.handshakeHash()
                // Zero disables the read timeout, so receive can wait indefinitely for the next
                // message.
                socket.soTimeout = 0
                return DesktopLanConnection(
                    socket = socket,
                    input = input,
                    output = output,
                    localPeerId = identity.peerId.copyOf(),
                    remotePeerId = authenticatedPeer,
                    remoteNoisePublicKey = remoteStatic.copyOf(),
                    remoteFingerprint = DesktopNoiseCrypto.sha256(remoteStatic).toHex(),
                    pairingSas = sas(transcriptHash),
                    pairingTranscriptHash = transcriptHash.copyOf(),
                    sendCipher = sendCipher,
                    receiveCipher = receiveCipher,
                )
            } catch (error: Exception) {
                // Any failure, including a failed require, closes the socket before the exception
                // propagates, so a half-built connection does not leave it open.
                socket.close()
                throw error
            }
        }

        private fun writeHandshake(
            output: DataOutputStream,
            sourcePeerId: ByteArray,
            bytes: ByteArray,
        ) {
            // Handshake payloads are capped at 256 bytes in both directions, far below the frame
            // limit.
            require(bytes.size <= 256)
            DesktopLanFrameCodec.write(
                output,
                DesktopLanFrame(DesktopLanFrameType.NOISE_HANDSHAKE, sourcePeerId, bytes),
            )
        }

        private fun readHandshake(input: DataInputStream, expectedPeerId: ByteArray): ByteArray {
            val frame = DesktopLanFrameCodec.read(input)
            require(
                frame.type == DesktopLanFrameType.NOISE_HANDSHAKE &&
                    frame.sourcePeerId.contentEquals(expectedPeerId),
            )
            require(frame.payload.size <= 256)
            return frame.payload
        }

        private fun sas(hash: ByteArray): String {
            // The first three hash bytes form a big-endian 24-bit number from 0 to 16,777,215,
            // which is reduced mod 1,000,000 and zero-padded. For example, bytes 00 01 02 give 258
            // and the code "000258".
            val value =
                ((hash[0].toInt() and 0xFF) shl 16) or
                    ((hash[1].toInt() and 0xFF) shl 8) or
                    (hash[2].toInt() and 0xFF)
            return (value % 1_000_000).toString().padStart(6, '0')
        }
    }
}

private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
