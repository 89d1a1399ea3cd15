package app.renbero.desktop.media

import kotlin.text.Regex

const val DESKTOP_MAX_VOICE_DURATION_MS = 60_000L
const val DESKTOP_MAX_VOICE_BYTES = 8L * 1024L * 1024L
/**
 * Matches only a bare file name: "voice-", exactly 36 hex digits or dashes, then ".wav".
 */
internal val VOICE_FILE = Regex("""voice-[0-9a-fA-F-]{36}\.wav""")
