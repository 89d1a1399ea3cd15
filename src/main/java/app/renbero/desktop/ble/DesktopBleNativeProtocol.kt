/*
 * Encodes commands for the native BLE helper as single-line JSON objects and decodes its event
 * lines into DesktopBleNativeEvent values under a strict schema. send Base64-encodes a frame
 * together with the peer id, and stop asks the helper to shut down. parse accepts a line only if
 * its event name is known, its key set matches exactly, and every field has the expected JSON type
 * and range. Any failure inside parse yields null instead of an exception, so callers treat null
 * as a malformed line.
 */
package app.renbero.desktop.ble

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object DesktopBleNativeProtocol {
    const val VERSION = 1

    private val json = Json { isLenient = false; ignoreUnknownKeys = false }
    /**
     * Peer ids are 1 to 256 characters drawn from letters, digits and ": . _ -". Both directions
     * check ids against this, so an id containing a space or a slash is refused.
     */
    private val idPattern = Regex("[A-Za-z0-9:._-]{1,256}")
    private val states = setOf("ready", "powered_off", "unauthorized", "unsupported", "resetting", "unknown", "failed")
    /**
     * Only unsigned decimal integers without leading zeros match, so "007", "-1" and "1.0" fail.
     * toInt can still throw above Int range, and runCatching in parse turns that into null.
     */
    private val INTEGER = Regex("0|[1-9][0-9]*")
    /**
     * This checks only the shape of the text. The decoder can still reject the length or padding,
     * and that exception also ends in null.
     */
    private val BASE64 = Regex("[A-Za-z0-9+/]+={0,2}")

    fun send(id: String, bytes: ByteArray): String {
        // An empty frame, a frame over 16,384 bytes or a malformed id throws
        // IllegalArgumentException to the caller.
        require(idPattern.matches(id) && bytes.size in 1..16_384)
        return buildJsonObject {
            put("command", "send")
            put("id", id)
            put("data", Base64.getEncoder().encodeToString(bytes))
        }.toString()
    }

    fun stop(): String = "{\"command\":\"stop\"}"

    fun parse(line: String): DesktopBleNativeEvent? = runCatching {
        // Length is measured in UTF-8 bytes. Two bytes is the smallest object "{}", and 24,576
        // leaves room for a 22,000-character data field plus the other keys.
        require(line.toByteArray(Charsets.UTF_8).size in 2..24_576)
        val value = json.parseToJsonElement(line).jsonObject
        // getValue throws when "event" is absent. An unknown event name yields null, the same
        // result as a malformed line.
        when (value.string("event")) {
            "hello" -> {
                value.exact("event", "protocol")
                DesktopBleNativeEvent.Hello(value.int("protocol"))
            }
            "state" -> {
                value.exact("event", "value")
                val state = value.string("value")
                require(state in states)
                DesktopBleNativeEvent.State(state)
            }
            "peer" -> {
                value.exact("event", "id", "connected", "mtu")
                val id = value.string("id")
                require(idPattern.matches(id))
                val mtu = value.int("mtu")
                // The MTU must be at least the codec minimum and below 518, so 517 passes and 518
                // is refused.
                require(mtu in DesktopBleFrameCodec.MIN_ATT_MTU..<518)
                DesktopBleNativeEvent.Peer(id, value.boolean("connected"), mtu)
            }
            "write" -> {
                value.exact("event", "id", "accepted", "bytes")
                val id = value.string("id")
                require(idPattern.matches(id))
                val bytes = value.int("bytes")
                require(bytes in 1..16_384)
                DesktopBleNativeEvent.Write(id, value.boolean("accepted"), bytes)
            }
            "frame" -> {
                value.exact("event", "id", "data")
                val id = value.string("id")
                require(idPattern.matches(id))
                val encoded = value.string("data")
                // 22,000 Base64 characters decode to at most 16,500 bytes, so the size check after
                // decoding still bounds a frame to 16,384.
                require(encoded.length in 1..22_000 && encoded.matches(BASE64))
                val bytes = Base64.getDecoder().decode(encoded)
                require(bytes.size in 1..16_384)
                DesktopBleNativeEvent.Frame(id, bytes)
            }
            else -> null
        }
    }.getOrNull()

    // Rejects objects with missing or extra keys.
    private fun JsonObject.exact(vararg names: String) {
        // Because the key sets are compared, a peer event missing mtu or carrying an extra field
        // fails here, before any value is read.
        require(keys == names.toSet())
    }

    private fun JsonObject.string(name: String): String {
        val primitive = getValue(name).jsonPrimitive
        // A JSON number such as 5 in a string field is refused, not coerced.
        require(primitive.isString)
        return primitive.content
    }

    private fun JsonObject.int(name: String): Int {
        val primitive = getValue(name).jsonPrimitive
        // Quoted numbers such as "5" are refused, as are negatives.
        require(!primitive.isString && INTEGER.matches(primitive.content))
        return primitive.content.toInt()
    }

    private fun JsonObject.boolean(name: String): Boolean {
        val primitive = getValue(name).jsonPrimitive
        // Only bare true or false is accepted; the quoted string "true" fails.
        require(!primitive.isString && primitive.content in setOf("true", "false"))
        return primitive.content.toBooleanStrict()
    }
}
