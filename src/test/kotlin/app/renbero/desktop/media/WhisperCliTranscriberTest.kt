/*
 * Runs local transcription end to end: a WhisperCliTranscriber is configured with the whisper-cli
 * binary under stubs and a model file, and fed a WAV that espeak-ng speaks. Its TranscriptDocument
 * is then saved, reloaded and deleted in a DesktopTranscriptVault. The other tests pin the
 * refusals: a missing, unverified, swapped or tiny model, an unsupported language, a failing
 * process and an over-long stream. They also pin the parsing of whisper's bracketed segment lines
 * and the single canonical byte form of TranscriptCodec. The tests need espeak-ng on the PATH and
 * must run from the project root, so that the relative binary path resolves.
 */
package app.renbero.desktop.media

import app.renbero.desktop.file.DesktopSecretStore
import app.renbero.shared.file.FileId
import app.renbero.shared.media.MediaKind
import app.renbero.shared.media.TranscriptCodec
import app.renbero.shared.media.TranscriptDocument
import app.renbero.shared.media.TranscriptId
import app.renbero.shared.media.TranscriptSegment
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class WhisperCliTranscriberTest {
    @TempDir
    lateinit var dir: Path

    /** The stand-in whisper-cli, found from the project root where Maven runs the tests. */
    private val cli: Path = Path.of("stubs", "whisper-cli").toAbsolutePath()

    /**
     * Returns the requested number of bytes, all 7, so vault keys are the same on every run and no
     * keyring is needed.
     */
    private val secrets = object : DesktopSecretStore {
        override fun loadOrCreate(name: String, size: Int) = ByteArray(size) { 7 }
    }

    /**
     * Every model is the same 1,200,000 bytes from seed 1, whatever its name; configure accepts
     * this size but refuses the 1000-byte file at 100.
     */
    private fun model(name: String): Path =
        dir.resolve(name).also { Files.write(it, Random(1).nextBytes(1_200_000)) }

    /**
     * The hash is taken over the WAV's actual bytes, so sourceSha256 always matches the file
     * handed over.
     */
    private fun request(source: Path, language: String = "en-US") = LocalTranscriptionRequest(
        source = source.toFile(),
        sourceFileId = FileId(ByteArray(16) { 1 }),
        sourceSha256 = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(source)),
        mediaKind = MediaKind.AUDIO,
        languageTag = language,
    )

    /**
     * Every call overwrites the same speech.wav, and inheritIO shows espeak-ng's own messages in
     * the test output.
     */
    private fun speak(text: String): Path {
        val wav = dir.resolve("speech.wav")
        val espeak = ProcessBuilder("espeak-ng", "-v", "en-us", "-s", "140", "-w", wav.toString(), text)
            .inheritIO().start()
        assertEquals(0, espeak.waitFor())
        return wav
    }

    @Test
    fun `spoken WAV is transcribed through whisper-cli and kept in the vault`() {
        // Besides verifying the model, this writes the settings under transcription/ that are read
        // back at 75.
        val transcriber = WhisperCliTranscriber.configureAndRememberAt(cli, model("ggml-base.en.bin"), dir.resolve("transcription"))
        val capability = transcriber.capability()
        // The capability's reason is the assertion message, so a failure shows why the status is
        // not READY.
        assertEquals(LocalTranscriptionCapabilityStatus.READY, capability.status, capability.reason)
        // This model holds the same bytes as ggml-small.bin, yet it yields only en-US, while that
        // one yields ru-RU and en-US at 104.
        assertEquals(setOf("en-US"), capability.supportedLanguageTags)

        val document = transcriber.transcribe(request(speak("Hello world. This is a short test of the speech recognizer.")))
        assertTrue(document.segments.isNotEmpty())
        assertTrue(document.text.isNotBlank())
        // Segments must not run backwards, and each must end before 10,000 ms, which is ample for
        // one short spoken sentence.
        assertTrue(document.segments.all { it.endMs >= it.startMs && it.endMs < 10_000 })

        DesktopTranscriptVault(dir.resolve("vault"), secrets).use { vault ->
            vault.save(document)
            val loaded = vault.load(document.transcriptId)!!
            // TranscriptDocument is a data class with ByteArray fields, which its equals compares
            // by identity, so the two documents are compared through their encoded bytes.
            assertContentEquals(TranscriptCodec.encode(document), TranscriptCodec.encode(loaded))
            assertEquals(listOf(document.transcriptId), vault.loadAll().map { it.transcriptId })
            assertTrue(vault.delete(document.transcriptId))
            assertNull(vault.load(document.transcriptId))
        }
        // The remembered selection brings the same verified model back.
        val remembered = WhisperCliSettingsStore(dir.resolve("transcription/whisper.properties")).load()!!
        assertEquals(capability.model, remembered.model)
        assertEquals(capability.modelSha256, remembered.modelSha256)
    }

    @Test
    fun `transcription is refused without a verified model, for another language and for oversized output`() {
        val speech = speak("Testing.")
        val missing = WhisperCliTranscriber(WhisperCliConfig(cli, dir.resolve("absent.bin")))
        assertEquals(LocalTranscriptionCapabilityStatus.MODEL_MISSING, missing.capability().status)
        // The exact refusal text is pinned, not just the exception type.
        assertEquals("Не установлен локальный языковой пакет", assertFailsWith<IllegalStateException> { missing.transcribe(request(speech)) }.message)

        val model = model("ggml-small.bin")
        // The byte count matches the file but the expected hash does not, and
        // integrityVerifiedInCurrentProcess is true.
        val swapped = WhisperCliTranscriber(
            WhisperCliConfig(
                binary = cli, model = model, expectedModelSha256 = "ab".repeat(32), expectedModelBytes = Files.size(model),
                supportedLanguageTags = setOf("en-US"), verifiedAtEpochMs = 1L, integrityVerifiedInCurrentProcess = true,
            ),
        )
        // The remembered check passes without hashing; transcription hashes again and refuses.
        assertEquals(LocalTranscriptionCapabilityStatus.READY, swapped.capability().status)
        assertFailsWith<IllegalStateException> { swapped.transcribe(request(speech)) }

        // No expected hash or size is given, so the model counts as unverified and is not ready.
        val unremembered = WhisperCliTranscriber(WhisperCliConfig(cli, model))
        assertEquals(LocalTranscriptionCapabilityStatus.MODEL_UNVERIFIED, unremembered.capability().status)
        val tiny = dir.resolve("tiny.bin").also { Files.write(it, ByteArray(1000)) }
        assertFailsWith<IllegalArgumentException> { WhisperCliTranscriber.configure(cli, tiny) }

        val verified = WhisperCliTranscriber.configure(cli, model)
        assertEquals(setOf("ru-RU", "en-US"), verified.capability().supportedLanguageTags)
        // de-DE is not among the supported tags, so the request is refused.
        assertFailsWith<IllegalArgumentException> { verified.transcribe(request(speech, language = "de-DE")) }
        // A failing whisper-cli process (the stand-in knows English only) surfaces as a refusal.
        assertTrue(assertFailsWith<IllegalArgumentException> { verified.transcribe(request(speech, language = "ru-RU")) }.message!!.startsWith("local transcription failed"))

        // Input of exactly the limit passes (3 bytes, limit 3); one byte over it (5 bytes, limit
        // 4) is refused.
        assertEquals("abc", readLimited(ByteArrayInputStream("abc".encodeToByteArray()), 3))
        assertFailsWith<IllegalArgumentException> { readLimited(ByteArrayInputStream(ByteArray(5)), 4) }
    }

    @Test
    fun `parser reads whisper segment lines and skips everything else`() {
        // Only the second and third lines are kept: the first is a log line, the fourth has no
        // text, the fifth ends before it starts, and the sixth has a one-digit hour and a short
        // arrow.
        val output = """
            whisper_init_from_file: loading model
            [00:00:00.000 --> 00:00:02.500]   Hello world.
            [00:01:02,040 --> 01:00:00,001]  Second line
            [00:00:05.000 --> 00:00:06.000]
            [00:00:09.000 --> 00:00:08.000]   backwards
            [0:00:01.000 -> 00:00:02.000] malformed
        """.trimIndent()
        // Worked example: 00:01:02,040 gives 62 × 1000 + 40 = 62,040 ms, and 01:00:00,001 gives
        // 3,600,000 + 1 = 3,600,001 ms; a comma and a dot both serve as the fraction mark, and
        // leading spaces are trimmed from the text.
        assertEquals(
            listOf(TranscriptSegment(0, 2_500, "Hello world."), TranscriptSegment(62_040, 3_600_001, "Second line")),
            WhisperOutputParser.parse(output),
        )
        assertEquals(emptyList(), WhisperOutputParser.parse(""))
    }

    @Test
    fun `codec round-trips canonical bytes and refuses anything else`() {
        val document = TranscriptDocument(
            transcriptId = TranscriptId(ByteArray(16) { it.toByte() }),
            sourceFileId = FileId(ByteArray(16) { 9 }),
            sourceSha256 = ByteArray(32) { 3 },
            mediaKind = MediaKind.VIDEO,
            languageTag = "ru-RU",
            engineId = "whisper.cpp-cli",
            createdAtEpochMs = 1_700_000_000_000,
            edited = true,
            segments = listOf(TranscriptSegment(0, 900, "Привет"), TranscriptSegment(900, 1_800, "мир")),
        )
        val bytes = TranscriptCodec.encode(document)
        val decoded = TranscriptCodec.decode(bytes)!!
        // Re-encoding the decoded document gives the same bytes, so this document has one
        // canonical encoding.
        assertContentEquals(bytes, TranscriptCodec.encode(decoded))
        assertEquals(document.segments, decoded.segments)
        assertEquals(MediaKind.VIDEO, decoded.mediaKind)

        assertNull(TranscriptCodec.decode(bytes + 0), "trailing byte")
        assertNull(TranscriptCodec.decode(bytes.copyOf(bytes.size - 1)), "truncated")
        assertNull(TranscriptCodec.decode(ByteArray(TranscriptCodec.MAX_ENCODED_BYTES + 1)), "oversized")
        // Counts the fields in front of the edited flag: version 1, two ids of 16, hash 32, media
        // kind 1, a 2-byte length plus 5 bytes of ru-RU, a 2-byte length plus 15 bytes of engine
        // id, and timestamp 8, which gives index 98.
        val flagAt = 1 + 16 + 16 + 32 + 1 + 2 + "ru-RU".length + 2 + "whisper.cpp-cli".length + 8
        assertNull(TranscriptCodec.decode(bytes.copyOf().also { it[flagAt] = 2 }), "edited flag")
        // Index 65 is the media kind byte, just after the version, both ids and the hash.
        assertNull(TranscriptCodec.decode(bytes.copyOf().also { it[1 + 16 + 16 + 32] = 9 }), "media kind")
        assertNull(TranscriptCodec.decode(bytes.copyOf().also { it[0] = 2 }), "version")

        // Each copy breaks one rule: segment order, start before end, untrimmed text, the tag
        // format, a 32-byte hash and the segment cap. encode refuses all of them, so such
        // documents never become bytes.
        val refused = listOf(
            document.copy(segments = document.segments.reversed()),
            document.copy(segments = listOf(TranscriptSegment(5, 4, "x"))),
            document.copy(segments = listOf(TranscriptSegment(0, 1, " padded"))),
            document.copy(languageTag = "Russian"),
            document.copy(sourceSha256 = ByteArray(31)),
            document.copy(segments = List(TranscriptCodec.MAX_SEGMENTS + 1) { TranscriptSegment(0, 0, "x") }),
        )
        refused.forEach { assertFailsWith<IllegalArgumentException> { TranscriptCodec.encode(it) } }
    }
}
