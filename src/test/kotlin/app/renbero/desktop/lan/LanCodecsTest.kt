/*
 * Round-trips the shared LAN codecs and probes their rejection rules. LanApplicationCodec frames
 * identity, pairing confirmation and the chat, file and circle payloads behind a version byte and
 * a type byte. LanChatCodec encodes signed chat messages whose signing form leaves out only the
 * signature. decode returns null for every malformed case, while constructors and builders throw
 * IllegalArgumentException on wrong field sizes. The last test ties the transport and logical
 * forms of a chat message id together.
 */
package app.renbero.desktop.lan

import app.renbero.shared.lan.LanApplicationCodec
import app.renbero.shared.lan.LanApplicationMessage
import app.renbero.shared.lan.LanChatCodec
import app.renbero.shared.lan.LanChatMessage
import app.renbero.shared.lan.lanChatLogicalMessageId
import app.renbero.shared.lan.lanChatTransportMessageId
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

class LanCodecsTest {
    private val id = ByteArray(16) { it.toByte() }
    private val sender = ByteArray(8) { 1 }
    private val recipient = ByteArray(8) { 2 }
    private val signature = ByteArray(64) { 9 }

    @Test
    fun `application messages round trip and malformed frames are refused`() {
        val messages = listOf(
            LanApplicationMessage.Identity(ByteArray(32) { 3 }, signature),
            LanApplicationMessage.PairingConfirmation(ByteArray(32) { 4 }, signature),
            LanApplicationMessage.ChatProtocol(byteArrayOf(5)),
            LanApplicationMessage.FileProtocol(byteArrayOf(6, 7)),
            LanApplicationMessage.CircleProtocol(byteArrayOf(8)),
        )
        for (message in messages) assertEquals(message, LanApplicationCodec.decode(LanApplicationCodec.encode(message)))
        // The same payload under two kinds stays two different messages.
        assertNotEquals(LanApplicationCodec.decode(LanApplicationCodec.file(byteArrayOf(1))), LanApplicationCodec.decode(LanApplicationCodec.chat(byteArrayOf(1))))

        // A well-formed identity frame, the base for the malformed cases below.
        val identity = LanApplicationCodec.identity(ByteArray(32), signature)
        for (malformed in listOf(
            ByteArray(0),
            identity.copyOf(identity.size - 1), // truncated signature
            identity + 0, // trailing byte
            byteArrayOf(2) + identity.copyOfRange(1, identity.size), // unknown version
            byteArrayOf(1, 9, 1), // unknown type
            byteArrayOf(1, 3), // empty chat payload
        )) assertNull(LanApplicationCodec.decode(malformed))
        // A pairing confirmation needs a 32-byte value; 31 is refused.
        assertFailsWith<IllegalArgumentException> { LanApplicationCodec.pairingConfirmation(ByteArray(31), signature) }
    }

    @Test
    fun `chat messages round trip, sign without their signature and refuse malformed input`() {
        // The text mixes Cyrillic letters and an emoji, so the UTF-8 round trip covers both 2-byte
        // and 4-byte characters.
        val text = LanChatMessage.Text(id, sender, recipient, 1_700_000_000_000L, "Привет 👋", signature)
        val messages = listOf(
            text,
            LanChatMessage.StructuredText(id, sender, recipient, 1L, byteArrayOf(1, 2, 3), signature),
            LanChatMessage.Action(id, sender, recipient, 2L, byteArrayOf(4), signature),
            LanChatMessage.Ack(id, sender, recipient, 3L, signature),
        )
        for (message in messages) assertEquals(message, LanChatCodec.decode(LanChatCodec.encode(message)))
        // The signed form is the same with or without the signature, and covers every other field.
        assertContentEquals(LanChatCodec.encodeForSigning(text), LanChatCodec.encodeForSigning(text.copy(signature = ByteArray(0))))
        // Changing the timestamp changes the signing bytes, which shows that field is covered.
        assertFalse(LanChatCodec.encodeForSigning(text).contentEquals(LanChatCodec.encodeForSigning(text.copy(timestampMs = 1L))))

        val encoded = LanChatCodec.encode(text)
        // Offset of the body length field: version and kind (2), message id (16), sender (8),
        // recipient (8), timestamp (8).
        val bodyLength = 2 + 16 + 8 + 8 + 8
        for (malformed in listOf(
            encoded.copyOf(encoded.size - 1), // truncated
            encoded + 0, // trailing byte
            LanChatCodec.encode(text.copy(signature = ByteArray(0))), // unsigned
            encoded.copyOf().also { it[1] = 9 }, // unknown kind
            encoded.copyOf().also { it[bodyLength] = 0x7f }, // body length past the end
            encoded.copyOf().also { it[bodyLength + 4] = 0xff.toByte() }, // invalid UTF-8
            LanChatCodec.encode(messages[3]).let { ack -> ack.copyOf().also { it[1] = 1 } }, // empty text
        )) assertNull(LanChatCodec.decode(malformed))
        // Sizes are checked on construction, so copy with an 8-byte message id throws.
        assertFailsWith<IllegalArgumentException> { text.copy(messageId = ByteArray(8)) }
        // An Ack with a 10-byte signature is refused; the signatures that pass here are 64 bytes.
        assertFailsWith<IllegalArgumentException> { LanChatMessage.Ack(id, sender, recipient, 0L, ByteArray(10)) }
    }

    @Test
    fun `transport and logical message ids name the same text and refuse foreign ids`() {
        // The transport id comes out 16 bytes long from the 8-byte value passed in.
        val transport = lanChatTransportMessageId(ByteArray(8) { 7 })
        val logical = lanChatLogicalMessageId(transport)!!
        assertEquals(16, transport.size)
        assertFalse(transport.contentEquals(logical))
        // A logical id maps to itself, so the mapping can be applied twice without harm.
        assertContentEquals(logical, lanChatLogicalMessageId(logical))
        // A foreign 16-byte id and a 15-byte id both map to null.
        assertNull(lanChatLogicalMessageId(ByteArray(8) { 7 } + ByteArray(8) { 1 }))
        assertNull(lanChatLogicalMessageId(ByteArray(15)))
    }
}
