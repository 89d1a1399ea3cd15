/*
 * Drives a desktop self-update as three guarded calls. check fetches a manifest into candidate,
 * downloadAndVerify downloads and authenticates that candidate into verifiedPackage, and
 * openVerifiedInstaller re-authenticates the package and hands the file to the OS. Each step reads
 * the state left by the one before and returns false when that state is missing, so the calls must
 * come in that order. Every stage change goes through publish, which sets the volatile snapshot
 * and notifies onSnapshot. The companion wires real fetch, download, signature probe and Desktop
 * opener, or throwing stubs when the build has no update channel.
 */
package app.renbero.desktop.update

import java.awt.Desktop
import java.nio.file.Files
import java.nio.file.Path

/**
 * Production update workflow: signed manifest -> exact package -> package signature -> OS handoff.
 *
 * Only the trusted installer produced by [DesktopPackageAuthenticityVerifier.verify] can be passed to the operating system.
 */
class DesktopUpdateWorkflow private constructor(
    private val configuration: DesktopReleaseConfiguration,
    private val fetch: () -> VerifiedDesktopUpdate,
    private val download: (VerifiedDesktopUpdate) -> VerifiedDesktopInstaller,
    private val authenticate: (VerifiedDesktopInstaller, DesktopPackageTrustPolicy) -> VerifiedDesktopPackage,
    private val opener: DesktopInstallerOpener,
    private val onSnapshot: (DesktopUpdateSnapshot) -> Unit
) {
    /**
     * Set only by a successful check and cleared by a failed one; downloadAndVerify reads it, so
     * each new check replaces the version that will be downloaded.
     */
    private var candidate: VerifiedDesktopUpdate? = null
    /**
     * Cleared on each successful check, so a package authenticated for an older candidate cannot
     * be opened after a newer manifest arrives; also cleared on any download or open failure.
     */
    private var verifiedPackage: VerifiedDesktopPackage? = null
    /**
     * Volatile so readers outside the synchronized methods see the latest stage; after
     * construction it is written only through publish.
     */
    @Volatile var snapshot: DesktopUpdateSnapshot =
        if (configuration.updateAvailable) {
            DesktopUpdateSnapshot(DesktopUpdateStage.IDLE, "Подписанный канал обновлений готов")
        } else {
            DesktopUpdateSnapshot(DesktopUpdateStage.UNAVAILABLE, "Канал обновлений не настроен в этой сборке; автоматическая загрузка отключена")
        }
        private set

    /**
     * Announces the initial IDLE or UNAVAILABLE snapshot once, at construction, before any method
     * can change it.
     */
    init { onSnapshot(snapshot) }

    /**
     * Returns false without publishing when updates are disabled; otherwise any exception from
     * fetch becomes a FAILED snapshot and a false result rather than a thrown error.
     */
    @Synchronized fun check(): Boolean {
        if (!configuration.updateAvailable) return false
        publish(DesktopUpdateSnapshot(DesktopUpdateStage.CHECKING, "Проверка подписанного manifest…"))
        return runCatching {
            fetch().also { update -> candidate = update; verifiedPackage = null; publish(DesktopUpdateSnapshot(DesktopUpdateStage.AVAILABLE, "Доступна версия ${update.version}; подпись manifest проверена", update.version)) }
        }
            .onFailure { failure -> candidate = null; verifiedPackage = null; publish(failed("Обновление отклонено", failure)) }
            .isSuccess
    }

    /**
     * Needs a prior successful check and a configured trust policy, and returns false with no
     * snapshot if either is missing. A failure here leaves candidate in place, so the download can
     * be retried without checking again.
     */
    @Synchronized fun downloadAndVerify(): Boolean {
        val update = candidate ?: return false
        val policy = configuration.packageTrustPolicy ?: return false
        publish(DesktopUpdateSnapshot(DesktopUpdateStage.DOWNLOADING, "Загрузка ${update.version} с проверкой размера и SHA-256…", update.version))
        return runCatching {
            val installer = download(update)
            val authenticated = authenticate(installer, policy)
            verifiedPackage = authenticated
            publish(DesktopUpdateSnapshot(DesktopUpdateStage.READY_TO_OPEN, "Пакет ${update.version} проверен ОС и готов к ручной установке", update.version, authenticated.installer.path))
        }.onFailure { failure -> verifiedPackage = null; publish(failed("Пакет обновления отклонён", failure, update.version)) }.isSuccess
    }

    /**
     * Authenticates the stored installer again just before opening it, so a file that fails
     * verification at this point is not handed to the OS. Any failure drops verifiedPackage, which
     * forces a new download.
     */
    @Synchronized fun openVerifiedInstaller(): Boolean {
        val authenticated = verifiedPackage ?: return false
        return runCatching {
            val policy = checkNotNull(configuration.packageTrustPolicy) { "package trust policy disappeared" }
            val fresh = authenticate(authenticated.installer, policy)
            opener.open(fresh.installer.path)
            publish(DesktopUpdateSnapshot(DesktopUpdateStage.OPENED, "Проверенный установщик открыт; установка остаётся под контролем ОС и пользователя", fresh.installer.update.version, fresh.installer.path))
        }.onFailure { failure -> verifiedPackage = null; publish(failed("Установщик не открыт", failure, authenticated.installer.update.version)) }.isSuccess
    }

    /**
     * Uses the exception message, or the exception class's simple name when there is none, with
     * newlines turned into spaces and cut to 240 characters; a 300-character message keeps only
     * its first 240.
     */
    private fun failed(prefix: String, failure: Throwable, version: String? = null) =
        DesktopUpdateSnapshot(DesktopUpdateStage.FAILED, "$prefix: ${(failure.message ?: failure::class.java.simpleName).replace('\n', ' ').take(240)}", version)

    private fun publish(value: DesktopUpdateSnapshot) { snapshot = value; onSnapshot(value) }

    companion object {
        internal fun default(
            configuration: DesktopReleaseConfiguration = DesktopReleaseConfiguration.load(),
            stagingRoot: Path = defaultStagingRoot(),
            onSnapshot: (DesktopUpdateSnapshot) -> Unit = {}
        ): DesktopUpdateWorkflow {
            // With no update channel every injected action throws, but check returns early and the
            // later methods stop at a null candidate or verifiedPackage, so the stubs are not
            // reached through these methods.
            if (!configuration.updateAvailable) {
                return DesktopUpdateWorkflow(
                    configuration = configuration,
                    fetch = { error("updates unavailable") },
                    download = { error("updates unavailable") },
                    authenticate = { _, _ -> error("updates unavailable") },
                    opener = DesktopInstallerOpener { error("updates unavailable") },
                    onSnapshot = onSnapshot
                )
            }
            val verifier = configuration.verifier()
            val transport = JdkDesktopUpdateTransport()
            val fetcher = DesktopUpdateManifestFetcher(verifier, transport)
            val downloader = DesktopUpdateDownloader(verifier, transport)
            // A LINUX configuration throws here, so default fails for Linux even when updates are
            // available.
            val probe = when (configuration.platform) {
                DesktopUpdatePlatform.MACOS -> MacOsPackageSignatureProbe()
                DesktopUpdatePlatform.WINDOWS -> WindowsPackageSignatureProbe()
                DesktopUpdatePlatform.LINUX -> error("signed Linux updates are not supported")
            }
            val authenticity = DesktopPackageAuthenticityVerifier(verifier, probe)
            // Creates the staging directory before any download is attempted; if it cannot be
            // created, default throws.
            Files.createDirectories(stagingRoot)
            return DesktopUpdateWorkflow(
                configuration = configuration,
                fetch = { fetcher.fetch(checkNotNull(configuration.manifestUrl)) },
                download = { update -> downloader.download(update, stagingRoot) },
                authenticate = authenticity::verify,
                opener = DesktopInstallerOpener { path ->
                    require(Desktop.isDesktopSupported()) { "OS installer handoff is unavailable" }
                    // Opens the file with the OS's default handler for its type; any exception
                    // here or from the require above becomes a FAILED snapshot in
                    // openVerifiedInstaller.
                    Desktop.getDesktop().open(path.toFile())
                },
                onSnapshot = onSnapshot
            )
        }

        /**
         * Lets tests inject each stage directly through the private constructor.
         */
        internal fun testInstance(
            configuration: DesktopReleaseConfiguration,
            fetch: () -> VerifiedDesktopUpdate,
            download: (VerifiedDesktopUpdate) -> VerifiedDesktopInstaller,
            authenticate: (VerifiedDesktopInstaller, DesktopPackageTrustPolicy) -> VerifiedDesktopPackage,
            opener: DesktopInstallerOpener,
            onSnapshot: (DesktopUpdateSnapshot) -> Unit = {}
        ) = DesktopUpdateWorkflow(configuration, fetch, download, authenticate, opener, onSnapshot)

        /**
         * Matches substrings of the lowercased os.name, checking "mac" first. Windows uses
         * LOCALAPPDATA, or the home directory when that variable is unset; any other name falls
         * back to .local/share under home.
         */
        private fun defaultStagingRoot(): Path {
            val operatingSystem = System.getProperty("os.name").lowercase()
            val home = Path.of(System.getProperty("user.home"))
            return when {
                operatingSystem.contains("mac") -> home.resolve("Library/Application Support/RenbeRo/updates")
                operatingSystem.contains("win") -> Path.of(System.getenv("LOCALAPPDATA") ?: home.toString()).resolve("RenbeRo/updates")
                else -> home.resolve(".local/share/renbero/updates")
            }
        }
    }
}
