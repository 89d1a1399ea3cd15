/*
 * Round-trips chat action events and structured texts through their codecs. Damaged encodings must
 * decode to null, and invalid values must fail in construction or encode with
 * IllegalArgumentException.
 */
package app.renbero.desktop.chat

import app.renbero.shared.chat.ChatActionCodec
import app.renbero.shared.chat.ChatActionEvent
import app.renbero.shared.chat.ChatActionKind
import app.renbero.shared.chat.StructuredChatText
import app.renbero.shared.chat.StructuredChatTextCodec
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ChatCodecsTest {
    /**
     * Ids and the 64-byte signature are random, so the samples differ only in kind and payload.
     */
    private fun event(kind: ChatActionKind, payload: ByteArray, signature: ByteArray = Random.nextBytes(64)) = ChatActionEvent(
        eventId = Random.nextBytes(16), targetMessageId = Random.nextBytes(16), actorPeerId = Random.nextBytes(8),
        recipientPeerId = Random.nextBytes(8), timestampMs = 1_700_000_000_000, kind = kind, payload = payload, signature = signature,
    )

    @Test
    fun chatActionsRoundTripAndMalformedOnesAreRefused() {
        val samples = listOf(
            event(ChatActionKind.EDIT_TEXT, "Привет, мир".encodeToByteArray()),
            event(ChatActionKind.DELETE_FOR_EVERYONE, ByteArray(0)),
            event(ChatActionKind.REACTION_SET, "👍".encodeToByteArray()),
            event(ChatActionKind.REACTION_REMOVE, "👍".encodeToByteArray()),
            event(ChatActionKind.PIN_STATE, byteArrayOf(1)),
            event(ChatActionKind.DISAPPEARING_POLICY, byteArrayOf(0, 0, 0, 0, 0, 0, 0x0e, 0x10)),
        )
        samples.forEach { sample ->
            val encoded = ChatActionCodec.encode(sample)
            assertEquals(sample, ChatActionCodec.decode(encoded))
            // The signed form leaves the signature out, so signing the unsigned copy signs the same bytes.
            assertContentEquals(ChatActionCodec.encodeForSigning(sample), ChatActionCodec.encodeForSigning(sample.copy(signature = ByteArray(0))))
        }

        val good = ChatActionCodec.encode(samples[0])
        // This counts the version and kind bytes, two 16-byte ids, two 8-byte peer ids and the
        // 8-byte timestamp; the writes below at payloadOffset + 2 hit the first payload byte.
        val payloadOffset = 2 + 16 + 16 + 8 + 8 + 8
        assertNull(ChatActionCodec.decode(good.copyOf(good.size - 1)), "truncated")
        assertNull(ChatActionCodec.decode(good + 0), "trailing byte")
        // Byte 0 holds the version and byte 1 the kind; decode knows neither 2 nor 7.
        assertNull(ChatActionCodec.decode(good.copyOf().also { it[0] = 2 }), "unknown version")
        assertNull(ChatActionCodec.decode(good.copyOf().also { it[1] = 7 }), "unknown kind")
        // encode accepts an empty signature, but decode refuses the result.
        assertNull(ChatActionCodec.decode(ChatActionCodec.encode(samples[0].copy(signature = ByteArray(0)))), "unsigned")
        assertNull(ChatActionCodec.decode(ByteArray(0)), "empty")
        // A payload that its kind does not allow: a pin state of 2, an empty reaction, invalid UTF-8 text.
        val pin = ChatActionCodec.encode(samples[4])
        assertNull(ChatActionCodec.decode(pin.copyOf().also { it[payloadOffset + 2] = 2 }))
        val delete = ChatActionCodec.encode(samples[1])
        assertNull(ChatActionCodec.decode(delete.copyOf().also { it[1] = ChatActionKind.REACTION_SET.wire.toByte() }))
        // 0xff never starts a UTF-8 sequence, so the edit text no longer decodes.
        assertNull(ChatActionCodec.decode(good.copyOf().also { it[payloadOffset + 2] = 0xff.toByte() }))
        // The event checks its payload in the constructor: a pin state must be exactly one byte.
        assertFailsWith<IllegalArgumentException> { event(ChatActionKind.PIN_STATE, byteArrayOf(1, 1)) }
        // copy runs the same checks, so a 7-byte actor id also throws.
        assertFailsWith<IllegalArgumentException> { samples[0].copy(actorPeerId = ByteArray(7)) }
    }

    @Test
    fun structuredTextsRoundTripAndMalformedOnesAreRefused() {
        // 'я' takes two UTF-8 bytes, so the longest sample is 4096 bytes, one less than the
        // 4097-byte text refused below.
        listOf("a", "Встреча в 18:00 🙂\nвторая строка", "я".repeat(2048)).forEach { text ->
            assertEquals(StructuredChatText(text), StructuredChatTextCodec.decode(StructuredChatTextCodec.encode(StructuredChatText(text))))
        }
        val good = StructuredChatTextCodec.encode(StructuredChatText("текст"))
        // A lone version byte 1 carries empty text, which is refused.
        assertNull(StructuredChatTextCodec.decode(byteArrayOf(1)), "empty text")
        assertNull(StructuredChatTextCodec.decode(ByteArray(0)))
        assertNull(StructuredChatTextCodec.decode(good.copyOf().also { it[0] = 9 }), "unknown version")
        // 'т' takes two UTF-8 bytes, so dropping the last byte leaves half a character.
        assertNull(StructuredChatTextCodec.decode(good.copyOf(good.size - 1)), "cut inside a character")
        assertNull(StructuredChatTextCodec.decode(byteArrayOf(1) + ByteArray(4097) { 'a'.code.toByte() }), "too long")
        assertFailsWith<IllegalArgumentException> { StructuredChatTextCodec.encode(StructuredChatText("")) }
        // A lone high surrogate has no UTF-8 form, so encode throws.
        assertFailsWith<IllegalArgumentException> { StructuredChatTextCodec.encode(StructuredChatText("\uD800")) }
    }
}
