/*
 * Runs local speech recognition by launching a whisper-cli executable against a model file pinned
 * by size and SHA-256, then turns its text output into a TranscriptDocument. The companion builds
 * instances in one of two ways: from environment variables and remembered settings, or by
 * importing a chosen model into a managed directory and saving its digest. verifyModel feeds both
 * the capability report and transcribe, and transcribe re-hashes the model before every run. Audio
 * with a listed extension goes straight to whisper-cli, while other media is first decoded by
 * ffmpeg and piped into whisper-cli's stdin.
 */
package app.renbero.desktop.media

import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.shared.media.TranscriptDocument
import app.renbero.shared.media.TranscriptId
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream

/**
 * The only state beyond config is the lazily cached capability, so every other file check reads
 * the file system afresh on each call.
 */
class WhisperCliTranscriber(
    private val config: WhisperCliConfig,
) {
    /**
     * Evaluated once, on the first capability() call, without forcing a hash; later changes to the
     * binary or model are not reflected here, but transcribe checks again.
     */
    private val rememberedCapability by lazy { assessCapability() }

    fun capability(): LocalTranscriptionCapability = rememberedCapability

    /**
     * The checks run in a fixed order, so a missing binary is reported even when the model is also
     * bad. The model is verified first so that its size and digest are attached to every result,
     * whichever status wins.
     */
    private fun assessCapability(forceModelHash: Boolean = false): LocalTranscriptionCapability {
        val modelVerification = verifyModel(forceModelHash)
        return when {
            !Files.isRegularFile(config.binary) ->
                capability(false, LocalTranscriptionCapabilityStatus.BINARY_MISSING, "Не найден локальный whisper-cli", modelVerification)
            !Files.isExecutable(config.binary) ->
                capability(false, LocalTranscriptionCapabilityStatus.BINARY_NOT_EXECUTABLE, "Выбранный whisper-cli не является исполняемым файлом", modelVerification)
            modelVerification.status == LocalTranscriptionCapabilityStatus.MODEL_MISSING ->
                capability(false, LocalTranscriptionCapabilityStatus.MODEL_MISSING, "Не установлен локальный языковой пакет", modelVerification)
            modelVerification.status == LocalTranscriptionCapabilityStatus.MODEL_INVALID ->
                capability(false, LocalTranscriptionCapabilityStatus.MODEL_INVALID, "Выбранный файл слишком мал для локальной Whisper-модели", modelVerification)
            modelVerification.status == LocalTranscriptionCapabilityStatus.MODEL_UNVERIFIED ->
                capability(false, LocalTranscriptionCapabilityStatus.MODEL_UNVERIFIED, "Модель не подтверждена: выберите её снова, чтобы сохранить SHA-256", modelVerification)
            modelVerification.status == LocalTranscriptionCapabilityStatus.MODEL_CHANGED ->
                capability(false, LocalTranscriptionCapabilityStatus.MODEL_CHANGED, "Модель изменилась после проверки; запуск заблокирован", modelVerification)
            else -> capability(true, LocalTranscriptionCapabilityStatus.READY, "Локальная модель готова; облачный fallback выключен", modelVerification)
        }
    }

    private fun capability(
        available: Boolean,
        status: LocalTranscriptionCapabilityStatus,
        reason: String,
        modelVerification: ModelVerification = verifyModel(),
    ): LocalTranscriptionCapability = LocalTranscriptionCapability(
        available = available,
        status = status,
        reason = reason,
        binary = config.binary.toAbsolutePath().normalize(),
        model = config.model.toAbsolutePath().normalize(),
        modelBytes = modelVerification.bytes,
        modelSha256 = modelVerification.actualSha256 ?: config.expectedModelSha256,
        supportedLanguageTags = config.supportedLanguageTags,
        verifiedAtEpochMs = config.verifiedAtEpochMs,
        ffmpegAvailable = config.ffmpeg?.let { Files.isExecutable(it) } == true,
    )

    /**
     * Produces a transcript only after a full re-verification of the model, a language check and a
     * source check. Availability failures throw IllegalStateException through error(), while an
     * unsupported language throws IllegalArgumentException.
     */
    fun transcribe(request: LocalTranscriptionRequest): TranscriptDocument {
        // forceModelHash makes verifyModel hash the whole file even when integrity was checked
        // earlier in this process, so a model swapped on disk after the import is caught here.
        val currentCapability = assessCapability(forceModelHash = true)
        if (!currentCapability.available) error(currentCapability.reason)
        // Tags are matched exactly; a model recorded for only "en-US" rejects "ru-RU" even though
        // whisper-cli itself would receive just "ru".
        if (request.languageTag !in currentCapability.supportedLanguageTags) {
            throw IllegalArgumentException("Выбранная модель не подтверждена для языка ${request.languageTag}")
        }
        require(request.source.isFile && request.source.canRead()) { "media source is not readable" }
        // 32 bytes is the length of a raw SHA-256 digest; a hex string passed as bytes (64) would
        // fail here.
        require(request.sourceSha256.size == 32) { "source hash must be SHA-256" }

        val extension = request.source.extension.lowercase(Locale.ROOT)
        // The extension is lowercased, so "talk.WAV" goes direct, while "clip.mp4" has no entry in
        // the set and is routed through ffmpeg.
        val output = if (extension in DIRECT_AUDIO_EXTENSIONS) {
            runWhisper(listOf(request.source.absolutePath), request.languageTag)
        } else {
            runStreamingConversion(request.source, request.languageTag)
        }
        val segments = WhisperOutputParser.parse(output)
        // An empty parse is treated as failure instead of returning an empty transcript.
        require(segments.isNotEmpty()) { "local transcription produced no speech segments" }
        return TranscriptDocument(
            transcriptId = TranscriptId(ByteArray(TranscriptId.BYTES).also(SecureRandom()::nextBytes)),
            sourceFileId = request.sourceFileId,
            sourceSha256 = request.sourceSha256.copyOf(),
            mediaKind = request.mediaKind,
            languageTag = request.languageTag,
            engineId = ENGINE_ID,
            createdAtEpochMs = System.currentTimeMillis(),
            edited = false,
            segments = segments,
        )
    }

    /**
     * Returns false when the model file is already gone; the settings are still cleared then.
     * Returns true after deleting a verified file, and throws in every other case.
     */
    fun deleteVerifiedModel(): Boolean {
        val settingsFile = config.settingsFile
            ?: error("Модель не связана с сохранённой установкой")
        val managedRoot = config.managedModelRoot?.toAbsolutePath()?.normalize()
            ?: error("Для этой модели не определён управляемый каталог ChatOffline")
        val modelPath = config.model.toAbsolutePath().normalize()
        // Only a direct child of the managed directory qualifies: models/x.bin passes, while
        // models/sub/x.bin and any file outside it throw.
        if (modelPath.parent != managedRoot) {
            error("ChatOffline не удаляет исходные модели вне своего управляемого каталога")
        }
        // Hashes afresh so that only the exact file that was imported and pinned can be deleted.
        val verification = verifyModel(forceHash = true)
        if (verification.status == LocalTranscriptionCapabilityStatus.MODEL_MISSING) {
            WhisperCliSettingsStore(settingsFile).clear()
            return false
        }
        if (verification.status != LocalTranscriptionCapabilityStatus.READY) {
            error(
                if (verification.status == LocalTranscriptionCapabilityStatus.MODEL_CHANGED) {
                    "Файл модели изменился; ChatOffline не будет удалять неподтверждённый файл"
                } else {
                    "Удаление разрешено только для подтверждённой модели"
                },
            )
        }
        // The file is deleted before the settings are cleared, so if the delete throws, the saved
        // selection stays in place.
        Files.delete(modelPath)
        WhisperCliSettingsStore(settingsFile).clear()
        return true
    }

    /**
     * Checks run from cheapest to most expensive: existence, then size, then pinned metadata, then
     * the full hash. The result carries the size and, when one was computed or trusted, the hex
     * digest.
     */
    private fun verifyModel(forceHash: Boolean = false): ModelVerification {
        // Symbolic links are reported as missing, so a link cannot redirect the pinned path to
        // another file.
        if (!Files.isRegularFile(config.model, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(config.model)) {
            return ModelVerification(LocalTranscriptionCapabilityStatus.MODEL_MISSING, null, null)
        }
        // An unreadable size is treated as an invalid model, not as an exception.
        val actualBytes = runCatching { Files.size(config.model) }.getOrNull()
            ?: return ModelVerification(LocalTranscriptionCapabilityStatus.MODEL_INVALID, null, null)
        if (actualBytes < MIN_MODEL_BYTES) {
            return ModelVerification(LocalTranscriptionCapabilityStatus.MODEL_INVALID, actualBytes, null)
        }
        val expectedDigest = config.expectedModelSha256?.lowercase(Locale.ROOT)
        val expectedBytes = config.expectedModelBytes
        // Any gap in the remembered metadata means the model was never pinned, including an empty
        // language set or a malformed digest.
        if (expectedDigest == null ||
            !SHA256_REGEX.matches(expectedDigest) ||
            expectedBytes == null ||
            config.supportedLanguageTags.isEmpty() ||
            config.verifiedAtEpochMs == null
        ) {
            return ModelVerification(LocalTranscriptionCapabilityStatus.MODEL_UNVERIFIED, actualBytes, null)
        }
        // A size mismatch alone proves the file changed, so no hash is computed.
        if (actualBytes != expectedBytes) {
            return ModelVerification(LocalTranscriptionCapabilityStatus.MODEL_CHANGED, actualBytes, null)
        }
        // Within the process that imported and hashed the model, routine checks trust that result;
        // forceHash overrides the shortcut.
        if (!forceHash && config.integrityVerifiedInCurrentProcess) {
            return ModelVerification(LocalTranscriptionCapabilityStatus.READY, actualBytes, expectedDigest)
        }
        val actualDigest = sha256(config.model)
        val expectedBinary = expectedDigest.hexToBytes()
        val actualBinary = actualDigest.hexToBytes()
        // Compares the decoded digests with MessageDigest.isEqual instead of comparing strings.
        return if (MessageDigest.isEqual(actualBinary, expectedBinary)) {
            ModelVerification(LocalTranscriptionCapabilityStatus.READY, actualBytes, actualDigest)
        } else {
            ModelVerification(LocalTranscriptionCapabilityStatus.MODEL_CHANGED, actualBytes, actualDigest)
        }
    }

    private fun runWhisper(inputs: List<String>, language: String): String {
        // Each input becomes its own "-f" pair after the shared base command.
        val command = whisperCommand(language) + inputs.flatMap { listOf("-f", it) }
        return runSingle(command)
    }

    // ffmpeg decodes the source to 16 kHz mono WAV and pipes it into whisper-cli's stdin.
    private fun runStreamingConversion(source: File, language: String): String {
        val ffmpeg = config.ffmpeg ?: error("Для этого формата нужен локальный ffmpeg")
        require(ffmpeg.isRegularFile()) { "Не найден локальный ffmpeg" }
        val convert = ProcessBuilder(
            ffmpeg.toString(),
            "-nostdin",
            "-v", "error",
            "-i", source.absolutePath,
            "-vn",
            "-f", "wav",
            "-acodec", "pcm_s16le",
            "-ar", "16000",
            "-ac", "1",
            "pipe:1",
        ).start()
        // Started straight away so it can consume audio while ffmpeg is still producing it; "-f -"
        // makes whisper-cli read from stdin.
        val recognize = ProcessBuilder(whisperCommand(language) + listOf("-f", "-")).start()
        val executor = Executors.newFixedThreadPool(4)
        return try {
            val pipe = executor.submit<Unit> {
                // Closing whisper-cli's stdin when ffmpeg's output ends is what signals end of
                // input to whisper-cli.
                convert.inputStream.use { input ->
                    recognize.outputStream.use { output -> input.copyTo(output, bufferSize = 64 * 1024) }
                }
            }
            val convertError = executor.submit<String> { readLimited(convert.errorStream, MAX_DIAGNOSTIC_BYTES) }
            val whisperOutput = executor.submit<String> { readLimited(recognize.inputStream, MAX_TRANSCRIPT_BYTES) }
            val whisperError = executor.submit<String> { readLimited(recognize.errorStream, MAX_DIAGNOSTIC_BYTES) }
            // ffmpeg is awaited first. On timeout both processes are killed, because whisper-cli
            // would otherwise wait on a pipe that never closes.
            if (!convert.waitFor(config.timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                convert.destroyForcibly()
                recognize.destroyForcibly()
                error("media conversion timed out")
            }
            // Once ffmpeg has exited, the remaining copy should finish quickly; the 30-second
            // bound keeps a stuck copy from hanging the call.
            pipe.get(30, TimeUnit.SECONDS)
            if (convert.exitValue() != 0) {
                // whisper-cli is killed before throwing because its input is incomplete and its
                // output would be meaningless.
                recognize.destroyForcibly()
                error("media conversion failed: ${convertError.get().trim().take(300)}")
            }
            if (!recognize.waitFor(config.timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                recognize.destroyForcibly()
                error("local transcription timed out")
            }
            // Stdout is collected before the exit code is checked. On a non-zero exit, only the
            // stderr text, trimmed to 300 characters, is reported.
            val result = whisperOutput.get()
            if (recognize.exitValue() != 0) {
                throw IllegalArgumentException("local transcription failed: ${whisperError.get().trim().take(300)}")
            }
            result
        } finally {
            // Runs on both success and failure. shutdownNow interrupts any reader still blocked.
            convert.destroy()
            recognize.destroy()
            executor.shutdownNow()
        }
    }

    /**
     * Timeouts throw IllegalStateException through error(), while a non-zero exit throws
     * IllegalArgumentException, matching runStreamingConversion.
     */
    private fun runSingle(command: List<String>): String {
        val process = ProcessBuilder(command).start()
        val executor = Executors.newFixedThreadPool(2)
        return try {
            val output = executor.submit<String> {
                readLimited(process.inputStream, MAX_TRANSCRIPT_BYTES)
            }
            val error = executor.submit<String> {
                readLimited(process.errorStream, MAX_DIAGNOSTIC_BYTES)
            }
            if (!process.waitFor(config.timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
                error("local transcription timed out")
            }
            val result = output.get()
            if (process.exitValue() != 0) {
                throw IllegalArgumentException("local transcription failed: ${error.get().trim().take(300)}")
            }
            result
        } finally {
            process.destroy()
            executor.shutdownNow()
        }
    }

    /**
     * Only the primary subtag is passed, lowercased: "ru-RU" becomes "ru" and "en-US" becomes
     * "en".
     */
    private fun whisperCommand(language: String): List<String> = listOf(
        config.binary.toString(), "-m", config.model.toString(), "-l", language.substringBefore('-').lowercase(Locale.ROOT),
        "-np", "--no-fallback",
    )

    companion object {
        private const val ENGINE_ID = "whisper.cpp-cli"
        // 1 MiB cap for the transcript read from stdout.
        private const val MAX_TRANSCRIPT_BYTES = 1_048_576
        private const val MAX_DIAGNOSTIC_BYTES = 256 * 1024
        // Files below 1 MiB are rejected as models both at import and at verification.
        private const val MIN_MODEL_BYTES = 1_048_576L
        private val DIRECT_AUDIO_EXTENSIONS = setOf("wav", "mp3", "flac", "ogg")
        private val SUPPORTED_LANGUAGE_TAGS = setOf("ru-RU", "en-US")
        private val SHA256_REGEX = Regex("[0-9a-f]{64}")

        // Each path is resolved in a fixed order: environment variable first, then remembered
        // settings, then the default under the application root. The pinned digest, size,
        // languages and timestamp come only from the settings, so a model supplied only through
        // the environment verifies as MODEL_UNVERIFIED.
        fun discover(): WhisperCliTranscriber {
            val applicationRoot = DesktopFilePreparer.defaultVaultRoot().parent.resolve("transcription")
            val remembered = WhisperCliSettingsStore(applicationRoot.resolve("whisper.properties")).load()
            // The name gets ".exe" when the os.name property contains "win".
            val executableName = if (System.getProperty("os.name").lowercase(Locale.ROOT).contains("win")) "whisper-cli.exe" else "whisper-cli"
            val binary = System.getenv("RENBERO_WHISPER_CLI")?.let(Path::of)
                ?: remembered?.binary
                ?: applicationRoot.resolve(executableName)
            val model = System.getenv("RENBERO_WHISPER_MODEL")?.let(Path::of)
                ?: remembered?.model
                ?: applicationRoot.resolve("models").resolve("ggml-small.bin")
            val ffmpegName = if (System.getProperty("os.name").lowercase(Locale.ROOT).contains("win")) "ffmpeg.exe" else "ffmpeg"
            val ffmpeg = System.getenv("RENBERO_FFMPEG")?.let(Path::of) ?: findOnPath(ffmpegName)
            return WhisperCliTranscriber(
                WhisperCliConfig(
                    binary = binary,
                    model = model,
                    ffmpeg = ffmpeg,
                    expectedModelSha256 = remembered?.modelSha256,
                    expectedModelBytes = remembered?.modelBytes,
                    supportedLanguageTags = remembered?.supportedLanguageTags ?: emptySet(),
                    verifiedAtEpochMs = remembered?.verifiedAtEpochMs,
                    settingsFile = applicationRoot.resolve("whisper.properties"),
                    managedModelRoot = applicationRoot.resolve("models"),
                ),
            )
        }

        // Hashes the model where it lies and saves nothing. With a null settingsFile,
        // deleteVerifiedModel on the result throws.
        fun configure(binary: Path, model: Path): WhisperCliTranscriber {
            val ffmpeg = findOnPath(if (System.getProperty("os.name").lowercase(Locale.ROOT).contains("win")) "ffmpeg.exe" else "ffmpeg")
            return WhisperCliTranscriber(verifiedConfig(binary, model, ffmpeg, settingsFile = null))
        }

        fun configureAndRemember(
            binary: Path,
            model: Path,
            onProgress: (Long, Long) -> Unit = { _, _ -> },
        ): WhisperCliTranscriber {
            val applicationRoot = DesktopFilePreparer.defaultVaultRoot().parent.resolve("transcription")
            return configureAndRememberAt(binary, model, applicationRoot, onProgress)
        }

        // Accepts a root directory so the copy-and-pin flow can run against any root;
        // configureAndRemember passes the default one.
        internal fun configureAndRememberAt(
            binary: Path,
            sourceModel: Path,
            applicationRoot: Path,
            onProgress: (Long, Long) -> Unit = { _, _ -> },
        ): WhisperCliTranscriber {
            val settingsFile = applicationRoot.resolve("whisper.properties")
            val managedModelRoot = applicationRoot.resolve("models").toAbsolutePath().normalize()
            val verifiedBinary = binary.toAbsolutePath().normalize()
            val normalizedSource = sourceModel.toAbsolutePath().normalize()
            require(Files.isRegularFile(verifiedBinary) && Files.isExecutable(verifiedBinary)) {
                "Выбранный whisper-cli не является исполняемым файлом"
            }
            require(Files.isRegularFile(normalizedSource, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(normalizedSource)) {
                "Не найден обычный файл локальной Whisper-модели"
            }
            val sourceBytes = Files.size(normalizedSource)
            require(sourceBytes >= MIN_MODEL_BYTES) {
                "Выбранный файл слишком мал для локальной Whisper-модели"
            }
            Files.createDirectories(managedModelRoot)
            // The temporary file sits in the target directory, so the later move is a rename
            // within one file system.
            val temporary = Files.createTempFile(managedModelRoot, ".whisper-model-", ".partial")
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                var copied = 0L
                // Copying and hashing happen in one pass, so the stored digest describes exactly
                // the bytes written, not a separate read of the source.
                normalizedSource.inputStream().use { input ->
                    temporary.outputStream().use { output ->
                        val buffer = ByteArray(128 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read == 0) continue
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            copied += read
                            // Reports bytes copied so far against the size measured before the
                            // copy; the callback runs once per chunk read.
                            onProgress(copied, sourceBytes)
                        }
                    }
                }
                // Catches a source that grew or shrank between the size check and the end of the
                // copy.
                check(copied == sourceBytes) { "Размер модели изменился во время импорта" }
                val modelDigest = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
                // For example, "My Model (1).bin" becomes "My_Model__1_.bin", stored as "<64
                // hex>-My_Model__1_.bin". takeLast keeps the tail, so the extension survives
                // truncation.
                val safeName = normalizedSource.fileName.toString()
                    .replace(Regex("[^A-Za-z0-9._-]"), "_")
                    .takeLast(80)
                    .ifEmpty { "model.bin" }
                val managedModel = managedModelRoot.resolve("$modelDigest-$safeName")
                // A model with the same digest and name was imported before. It is reused only
                // after its size and hash are confirmed, and the new copy is dropped.
                if (Files.exists(managedModel)) {
                    val existingMatches = Files.size(managedModel) == sourceBytes &&
                        sha256(managedModel) == modelDigest
                    check(existingMatches) { "Существующая управляемая модель не совпадает с ожидаемым SHA-256" }
                    Files.deleteIfExists(temporary)
                } else {
                    try {
                        Files.move(temporary, managedModel, StandardCopyOption.ATOMIC_MOVE)
                    } catch (e: AtomicMoveNotSupportedException) {
                        // Falls back to a plain move when the file system cannot rename
                        // atomically.
                        Files.move(temporary, managedModel)
                    }
                }
                val config = WhisperCliConfig(
                    binary = verifiedBinary,
                    model = managedModel,
                    ffmpeg = findOnPath(ffmpegName()),
                    expectedModelSha256 = modelDigest,
                    expectedModelBytes = sourceBytes,
                    supportedLanguageTags = supportedLanguages(normalizedSource),
                    verifiedAtEpochMs = System.currentTimeMillis(),
                    settingsFile = settingsFile,
                    managedModelRoot = managedModelRoot,
                    integrityVerifiedInCurrentProcess = true,
                )
                // Settings are written before returning, so a later discover() picks up the same
                // binary, model and pin.
                WhisperCliSettingsStore(settingsFile).save(
                    WhisperCliSelection(
                        binary = config.binary,
                        model = config.model,
                        modelSha256 = requireNotNull(config.expectedModelSha256),
                        modelBytes = requireNotNull(config.expectedModelBytes),
                        supportedLanguageTags = config.supportedLanguageTags,
                        verifiedAtEpochMs = requireNotNull(config.verifiedAtEpochMs),
                    ),
                )
                return WhisperCliTranscriber(config)
            } finally {
                // After a successful move or delete the temporary file no longer exists, so this
                // only removes a partial copy left by a failure.
                Files.deleteIfExists(temporary)
            }
        }

        private fun verifiedConfig(
            binary: Path,
            model: Path,
            ffmpeg: Path?,
            settingsFile: Path?,
        ): WhisperCliConfig {
            val verifiedBinary = binary.toAbsolutePath().normalize()
            val verifiedModel = model.toAbsolutePath().normalize()
            require(Files.isRegularFile(verifiedBinary) && Files.isExecutable(verifiedBinary)) {
                "Выбранный whisper-cli не является исполняемым файлом"
            }
            require(Files.isRegularFile(verifiedModel, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(verifiedModel)) {
                "Не найден обычный файл локальной Whisper-модели"
            }
            val modelBytes = Files.size(verifiedModel)
            require(modelBytes >= MIN_MODEL_BYTES) {
                "Выбранный файл слишком мал для локальной Whisper-модели"
            }
            return WhisperCliConfig(
                binary = verifiedBinary,
                model = verifiedModel,
                ffmpeg = ffmpeg,
                expectedModelSha256 = sha256(verifiedModel),
                expectedModelBytes = modelBytes,
                supportedLanguageTags = supportedLanguages(verifiedModel),
                verifiedAtEpochMs = System.currentTimeMillis(),
                settingsFile = settingsFile,
                integrityVerifiedInCurrentProcess = true,
            )
        }

        private fun supportedLanguages(model: Path): Set<String> {
            val name = model.fileName.toString().lowercase(Locale.ROOT)
            // A lowercased name containing ".en" is limited to English: "ggml-small.en.bin" gives
            // only en-US, while "ggml-small.bin" gives both listed tags.
            return if (Regex(""".*\.en(?:\.|-)?.*""").matches(name)) setOf("en-US") else SUPPORTED_LANGUAGE_TAGS
        }

        private fun ffmpegName(): String =
            if (System.getProperty("os.name").lowercase(Locale.ROOT).contains("win")) "ffmpeg.exe" else "ffmpeg"

        // Returns the first PATH entry that holds a regular file with this name, or null when PATH
        // is unset or no entry matches.
        private fun findOnPath(name: String): Path? =
            System.getenv("PATH")
                ?.split(File.pathSeparator)
                ?.asSequence()
                ?.map { Path.of(it).resolve(name) }
                ?.firstOrNull { it.isRegularFile() }
    }
}
