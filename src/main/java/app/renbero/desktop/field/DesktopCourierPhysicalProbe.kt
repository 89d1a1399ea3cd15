/*
 * Command-line field probe that runs one phase per process and leaves a JSON evidence file behind.
 * It parses --name=value arguments, restricts the data root to its owner, loads the LAN identity
 * from the macOS keychain account, prints the local peer id and then dispatches on --phase.
 * "identity" stops after printing; "loopback-noise" makes one Noise connection to a local port;
 * "provision" runs the LAN runtime until the expected peers are SAS-confirmed and persisted as
 * trusted; "store" and "forward" drive the courier bridge over the native BLE helper. Each
 * successful phase other than "identity" writes one PASS record at --output, which must not exist
 * yet; any throwable is printed and ends the process with status 1.
 */
package app.renbero.desktop.field

import app.renbero.desktop.ble.DesktopBleAnnounce
import app.renbero.desktop.ble.DesktopBleNativeSnapshot
import app.renbero.desktop.ble.DesktopBleNativeTransport
import app.renbero.desktop.ble.DesktopCourierBridge
import app.renbero.desktop.ble.DesktopCourierBridgeSnapshot
import app.renbero.desktop.ble.DesktopCourierStore
import app.renbero.desktop.chat.DesktopConversationStore
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopFileVault
import app.renbero.desktop.file.MacOsKeychainSecretStore
import app.renbero.desktop.lan.DesktopLanConnection
import app.renbero.desktop.lan.DesktopLanIdentity
import app.renbero.desktop.lan.DesktopLanPeerView
import app.renbero.desktop.lan.DesktopLanRuntime
import app.renbero.desktop.lan.DesktopLanRuntimeSnapshot
import app.renbero.desktop.lan.DesktopLanTrustStore
import app.renbero.desktop.lan.DesktopLanTrustedIdentity
import app.renbero.desktop.lan.DesktopPeopleStore

import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.io.path.isExecutable
import kotlin.io.path.isRegularFile
import kotlin.system.exitProcess

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Lowercase two-digit hex per byte; Java formats a negative Byte unsigned, so -1 becomes "ff".
 * Expected peers are 16 hex characters, so only an 8-byte id can ever match one.
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

object DesktopCourierPhysicalProbe {
    /**
     * exitProcess ends the JVM even when helper or runtime threads are still alive; status 0 is
     * reached only if execute returns normally.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            execute(args)
        } catch (t: Throwable) {
            t.printStackTrace(System.err)
            exitProcess(1)
        }
        exitProcess(0)
    }

    private fun execute(args: Array<String>) {
        val options = Options.parse(args)
        val secretStore = MacOsKeychainSecretStore(account = options.account)
        Files.createDirectories(options.root)
        // Permissions are reset on every run, also when the root already existed, and only on
        // POSIX file systems.
        if (options.root.fileSystem.supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(
                options.root,
                PosixFilePermissions.fromString("rwx------"),
            )
        }
        val identity = DesktopLanIdentity.load(secretStore)
        println("LOCAL_PEER_ID=${identity.peerId.hex()}")
        // Unknown phases throw, which main turns into exit status 1; phase is not validated during
        // argument parsing.
        when (options.phase) {
            "identity" -> return
            "loopback-noise" -> loopbackNoise(options, identity)
            "provision" -> provision(options, secretStore, identity)
            "store", "forward" -> courier(options, secretStore, identity)
            else -> error("unsupported phase")
        }
    }

    private fun loopbackNoise(
        options: Options,
        identity: DesktopLanIdentity,
    ) {
        // Options.parse requires every field loopback peer to also be an --expected-peer, so this
        // phase needs both arguments for the same id.
        require(options.fieldLoopbackPeers.size == 1) {
            "loopback-noise requires one field loopback peer"
        }
        val started = Instant.now()
        val expected = options.fieldLoopbackPeers.entries.single()
        val expectedPeer = expected.key
        val port = expected.value
        var activeConnection: DesktopLanConnection? = null
        try {
            val connection = DesktopLanConnection.connect(
                InetSocketAddress("127.0.0.1", port),
                identity,
                5000,
            )
            activeConnection = connection
            // A wrong remote id throws IllegalStateException inside the try, so the catch below
            // records a FAIL file for it.
            check(connection.remotePeerId.hex() == expectedPeer) { "Noise peer id mismatch" }
            writeEvidence(
                options.output,
                "loopback-noise",
                started,
                buildJsonObject {
                    put("noise_xx_completed", true)
                    put("expected_peer_binding_verified", true)
                    put("sas_derived", connection.pairingSas.length == 6)
                    put("field_loopback_provisioning", true)
                    put("normal_lan_discovery_proven", false)
                },
            )
        } catch (error: Exception) {
            // The FAIL record keeps only the exception class name, cut to 80 characters, and goes
            // to the same path a PASS would use; the original error is then rethrown.
            val path = requireNotNull(options.output)
            require(!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) { "evidence already exists" }
            Files.createDirectories(path.parent)
            Files.writeString(
                path,
                buildJsonObject {
                    put("schema", "app.renbero.desktop-courier-loopback-noise.v1")
                    put("status", "FAIL")
                    put("phase", "loopback-noise")
                    put("physical", true)
                    put("error_type", error.javaClass.simpleName.take(80))
                    put("identifiers_persisted", false)
                    put("addresses_persisted", false)
                    put("private_content_used", false)
                }.toString() + "\n",
            )
            throw error
        } finally {
            // Runs on success and failure alike, and only if connect returned a connection.
            activeConnection?.close()
        }
    }

    private fun provision(
        options: Options,
        secretStore: MacOsKeychainSecretStore,
        identity: DesktopLanIdentity,
    ) {
        require(options.expectedPeers.size in 1..2) {
            "provision requires one or two expected peers"
        }
        val started = Instant.now()
        // The runtime callback feeds both holders: the queue is drained by authenticateAll, while
        // latestSnapshot keeps the newest state for the diagnostics written in finally.
        val snapshots = LinkedBlockingQueue<DesktopLanRuntimeSnapshot>()
        val latestSnapshot = AtomicReference(DesktopLanRuntimeSnapshot())
        // Counters shared by authenticateAll and the diagnostics writer, mutated on this thread
        // only.
        val loopbackAttempts = ProvisionLoopbackAttempts()
        val fileVault = DesktopFileVault(options.root.resolve("lan-vault"), 67_108_864L)
        val filePreparer = DesktopFilePreparer(fileVault)
        // The trust and people providers build a fresh store under the root on each call rather
        // than holding one instance.
        val runtime = DesktopLanRuntime(
            files = filePreparer,
            identityProvider = { identity },
            trustStoreProvider = {
                DesktopLanTrustStore(
                    root = options.root.resolve("trust"),
                    secretStore = secretStore,
                )
            },
            peopleStoreProvider = {
                DesktopPeopleStore(
                    root = options.root.resolve("people"),
                    secrets = secretStore,
                )
            },
            conversationStore = DesktopConversationStore(
                root = options.root.resolve("chat"),
                secretStore = secretStore,
            ),
        ) { snapshot ->
            latestSnapshot.set(snapshot)
            snapshots.offer(snapshot)
        }
        // Diagnostics are best effort and never mask the provisioning outcome.
        fun tryWriteProvisionDiagnostics() {
            // Any failure reading trust or writing the file, such as an existing diagnostics file,
            // is swallowed by runCatching, so the provisioning exception or success is what
            // surfaces.
            val snapshot = latestSnapshot.get()
            val trusted = runCatching {
                runtime.trustedTransportIdentities()
                    .mapTo(mutableSetOf(), DesktopLanTrustedIdentity::peerIdHex)
            }.getOrDefault(emptySet())
            runCatching {
                writeProvisionDiagnostics(
                    requireNotNull(options.output).resolveSibling("provision-diagnostics.json"),
                    options.expectedPeers,
                    snapshot,
                    trusted,
                    loopbackAttempts,
                )
            }
        }
        try {
            runtime.start()
            val authenticated = authenticateAll(
                runtime = runtime,
                snapshots = snapshots,
                expectedPeers = options.expectedPeers,
                fieldLoopbackPeers = options.fieldLoopbackPeers,
                timeoutSeconds = options.timeoutSeconds,
                loopbackAttempts = loopbackAttempts,
            )
            // authenticatedPeers comes from the snapshot that satisfied authenticateAll; the trust
            // check below then proves every expected id was also persisted.
            check(authenticated.authenticatedPeers >= options.expectedPeers.size) {
                "expected LAN identities were not authenticated"
            }
            val trusted = runtime.trustedTransportIdentities()
            check(
                options.expectedPeers.all { expected ->
                    trusted.any { item -> item.peerIdHex == expected }
                },
            ) { "authenticated LAN identities were not persisted" }
            writeEvidence(
                options.output,
                "provision",
                started,
                buildJsonObject {
                    put("authenticated_peers", authenticated.authenticatedPeers)
                    put("trusted_identities", trusted.size)
                    put("mutual_sas_required", true)
                    // Exactly one of these two flags is true, depending on whether any
                    // --field-loopback-peer was given.
                    put("field_loopback_provisioning", options.fieldLoopbackPeers.isNotEmpty())
                    put("normal_lan_discovery_proven", options.fieldLoopbackPeers.isEmpty())
                },
            )
        } finally {
            // Diagnostics are written before close, while the runtime can still report trusted
            // identities, on both success and failure.
            tryWriteProvisionDiagnostics()
            runtime.close()
        }
    }

    private fun writeProvisionDiagnostics(
        output: Path,
        expectedPeers: Set<String>,
        snapshot: DesktopLanRuntimeSnapshot,
        trustedPeers: Set<String>,
        loopbackAttempts: ProvisionLoopbackAttempts,
    ) {
        // Only counts and booleans are written; peer ids, SAS values and addresses are never
        // stored in this file.
        require(!Files.exists(output, LinkOption.NOFOLLOW_LINKS)) { "diagnostics already exist" }
        val visiblePeers = expectedPeers.mapNotNull { expectedPeer ->
            snapshot.peers.firstOrNull { peer -> peer.peerIdHex == expectedPeer }
        }
        Files.createDirectories(output.parent)
        Files.writeString(
            output,
            buildJsonObject {
                put("schema", "app.renbero.desktop-courier-provision-diagnostics.v1")
                put("phase", "provision")
                put("privacy_safe", true)
                put("expected_endpoint_count", expectedPeers.size)
                put("visible_endpoint_count", visiblePeers.size)
                put("connected_endpoint_count", visiblePeers.count(DesktopLanPeerView::connected))
                put(
                    "authenticated_endpoint_count",
                    visiblePeers.count(DesktopLanPeerView::authenticated),
                )
                put("trusted_endpoint_count", expectedPeers.count(trustedPeers::contains))
                put("field_loopback_attempt_count", loopbackAttempts.attempted)
                put("field_loopback_connected_count", loopbackAttempts.connected)
                put(
                    "field_loopback_outcome",
                    when {
                        // Branches are tried in order, for example 3 attempts with 0 connections
                        // give noise_connection_failed, and 1 connection with no expected peer in
                        // the snapshot gives connected_session_not_visible.
                        loopbackAttempts.attempted == 0 -> "not_attempted"
                        loopbackAttempts.connected == 0 -> "noise_connection_failed"
                        visiblePeers.isEmpty() -> "connected_session_not_visible"
                        else -> "session_visible"
                    },
                )
                // Endpoints are numbered in expectedPeers iteration order; toSet in parse keeps
                // argument order, so endpoint_1 is the first --expected-peer.
                expectedPeers.forEachIndexed { index, expectedPeer ->
                    val visiblePeer = visiblePeers.firstOrNull { it.peerIdHex == expectedPeer }
                    val prefix = "endpoint_${index + 1}"
                    put("${prefix}_visible", visiblePeer != null)
                    put("${prefix}_connected", visiblePeer?.connected == true)
                    put("${prefix}_authenticated", visiblePeer?.authenticated == true)
                    put("${prefix}_trusted", expectedPeer in trustedPeers)
                }
                put("identifiers_persisted", false)
                put("sas_persisted", false)
                put("addresses_persisted", false)
                put("captured_at", Instant.now().toString())
            }.toString() + "\n",
        )
    }

    private fun authenticateAll(
        runtime: DesktopLanRuntime,
        snapshots: LinkedBlockingQueue<DesktopLanRuntimeSnapshot>,
        expectedPeers: Set<String>,
        fieldLoopbackPeers: Map<String, Int>,
        timeoutSeconds: Long,
        loopbackAttempts: ProvisionLoopbackAttempts,
    ): DesktopLanRuntimeSnapshot {
        // Blocks for up to timeoutSeconds, polling snapshots for at most one second each, and
        // returns the first snapshot in which every expected id is present and authenticated.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        val confirmed = mutableSetOf<String>()
        var lastConnect = 0L
        var latest = DesktopLanRuntimeSnapshot()
        while (System.nanoTime() < deadline) {
            snapshots.poll(1, TimeUnit.SECONDS)?.let { latest = it }
            val peers = latest.peers
            val expectedVisible = peers.filter { expectedPeers.contains(it.peerIdHex) }
            if (
                expectedVisible.map { it.peerIdHex }.toSet() == expectedPeers &&
                expectedVisible.all(DesktopLanPeerView::authenticated)
            ) {
                return latest
            }
            // The key pairs peer id with SAS, so a successful confirmation is never repeated, a
            // confirm that returned false is retried next pass, and a new SAS for the same peer is
            // confirmed again.
            expectedVisible
                .filter { it.connected && it.pairingSas != null && !it.authenticated }
                .forEach { peer ->
                    val key = "${peer.peerIdHex}:${peer.pairingSas}"
                    if (key !in confirmed && runtime.confirm(peer.peerIdHex, peer.pairingSas)) {
                        confirmed += key
                    }
                }
            // Reconnect work is throttled to once every two seconds: loopback peers not currently
            // connected get a counted field loopback attempt, and visible expected peers that are
            // disconnected get a plain connect.
            if (System.nanoTime() - lastConnect >= TimeUnit.SECONDS.toNanos(2)) {
                fieldLoopbackPeers.forEach { (peerId, port) ->
                    if (peers.none { it.peerIdHex == peerId && it.connected }) {
                        loopbackAttempts.attempted += 1
                        if (runtime.connectFieldLoopback(peerId, port)) {
                            loopbackAttempts.connected += 1
                        }
                    }
                }
                expectedVisible.filterNot(DesktopLanPeerView::connected).forEach { peer ->
                    runtime.connect(peer.peerIdHex)
                }
                lastConnect = System.nanoTime()
            }
        }
        // Reached only when the deadline passes without full authentication; provision's finally
        // still writes diagnostics.
        error("LAN/SAS provisioning timed out")
    }

    private data class ProvisionLoopbackAttempts(
        var attempted: Int = 0,
        var connected: Int = 0,
    )

    private fun courier(
        options: Options,
        secretStore: MacOsKeychainSecretStore,
        identity: DesktopLanIdentity,
    ) {
        val helper = options.helper
        /**
         * The helper must be a regular, non-link, executable file, checked before anything is
         * started.
         */
        require(helper != null && helper.isRegularFile(LinkOption.NOFOLLOW_LINKS) &&
            !Files.isSymbolicLink(helper) &&
            helper.isExecutable()) { "native helper is missing or unsafe" }
        val started = Instant.now()
        val trustStore = DesktopLanTrustStore(options.root.resolve("trust"), secretStore)
        val trusted = trustStore.trustedIdentities()
        /**
         * Courier phases rely on trust created by an earlier provision run and need at least two
         * trusted identities.
         */
        check(trusted.size >= 2) { "two LAN/SAS trusted identities are required" }
        val courierStore = DesktopCourierStore(options.root.resolve("courier"), secretStore)
        val before = courierStore.size()
        /**
         * store must start from an empty bag and forward from a non-empty one, so the two phases
         * run in that order across separate processes.
         */
        check(options.phase != "store" || before == 0) {
            "store phase requires an empty courier bag"
        }
        check(options.phase != "forward" || before >= 1) {
            "forward phase requires persisted courier data"
        }
        /**
         * Seeding stored with before means, for example, with before = 3 the forward test stored
         * == 0 cannot pass until the bridge itself reports an emptied bag.
         */
        val bridgeSnapshot = AtomicReference(
            DesktopCourierBridgeSnapshot(stored = before),
        )
        val nativeSnapshot = AtomicReference(DesktopBleNativeSnapshot())
        /**
         * The bridge is built before the transport, so its writer reads through this reference and
         * reports false while no transport is set.
         */
        val transportRef = AtomicReference<DesktopBleNativeTransport?>(null)
        val bridge = DesktopCourierBridge(
            localPeerId = identity.peerId,
            trustedIdentities = trustStore::trustedIdentities,
            store = courierStore,
            nativeWriter = { peerId, data -> transportRef.get()?.send(peerId, data) == true },
            signedAnnouncement = {
                DesktopBleAnnounce.create(identity)
            },
            courierAnnouncement = { peerId, key ->
                DesktopBleAnnounce.createCourier(identity, peerId, key)
            },
            noisePrivateKeyProvider = identity::noisePrivateKey,
            onSnapshot = { snapshot ->
                bridgeSnapshot.set(snapshot)
                println("BRIDGE stored=${snapshot.stored} accepted=${snapshot.accepted} forwarded=${snapshot.forwarded}")
            },
        )
        val transport = DesktopBleNativeTransport(
            executableProvider = { helper },
            onPacket = bridge::receive,
            onConnected = bridge::connected,
            onDisconnected = bridge::disconnected,
            onSnapshot = { snapshot ->
                nativeSnapshot.set(snapshot)
                println("NATIVE_STATE=${snapshot.state}")
            },
        )
        transportRef.set(transport)
        try {
            check(transport.start()) { "native BLE helper did not start" }
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(options.timeoutSeconds)
            while (System.nanoTime() < deadline) {
                val snapshot = bridgeSnapshot.get()
                val native = nativeSnapshot.get()
                // store passes once the bag grows past its starting size, say 0 to 1. forward
                // needs something forwarded and acknowledged, the bag emptied, at least two GATT
                // frames written and no write failures.
                val success = if (options.phase == "store") {
                    snapshot.stored > before
                } else {
                    snapshot.forwarded > 0L &&
                        snapshot.acknowledged > 0L &&
                        snapshot.stored == 0 &&
                        native.writtenFrames >= 2L &&
                        native.writeFailures == 0L
                }
                if (success) {
                    writeEvidence(
                        options.output,
                        options.phase,
                        started,
                        buildJsonObject {
                            put("trusted_identities", trusted.size)
                            put("stored_before", before)
                            put("stored_after", snapshot.stored)
                            put("accepted_packets", snapshot.accepted)
                            put("forwarded_packets", snapshot.forwarded)
                            put("acknowledged_packets", snapshot.acknowledged)
                            put("rejected_packets", snapshot.rejected)
                            put("signed_announcements_sent", snapshot.announcements)
                            put("gatt_writes_accepted", native.writtenFrames)
                            put("gatt_writes_failed", native.writeFailures)
                            put("process_boundary_required", true)
                        },
                    )
                    return
                }
                // Snapshots arrive through callbacks, so the loop only samples them every 100 ms
                // until the deadline.
                Thread.sleep(100)
            }
            error("${options.phase} phase timed out")
        } finally {
            // The helper transport is closed on success, timeout or any exception.
            transport.close()
        }
    }

    private fun writeEvidence(
        output: Path?,
        phase: String,
        started: Instant,
        details: JsonObject,
    ) {
        // Refuses to overwrite existing evidence, links not followed; the phase details are nested
        // under "details" inside a fixed envelope.
        val path = requireNotNull(output) { "--output is required" }
        require(!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) { "evidence already exists" }
        val bytes = buildJsonObject {
            put("schema", "app.renbero.desktop-courier-physical.v1")
            put("status", "PASS")
            put("phase", phase)
            put("physical", true)
            put("started_utc", started.toString())
            put("finished_utc", Instant.now().toString())
            put("identifiers_persisted", false)
            put("private_content_used", false)
            put("details", details)
        }.toString() + "\n"
        Files.createDirectories(path.parent)
        Files.writeString(path, bytes)
        // Outcome and evidence path are echoed on stdout after the file is written.
        println("RESULT=PASS")
        println("EVIDENCE=$path")
    }

    data class Options(
        val phase: String,
        val root: Path,
        val account: String,
        val helper: Path?,
        val output: Path?,
        val expectedPeers: Set<String>,
        val fieldLoopbackPeers: Map<String, Int>,
        val timeoutSeconds: Long,
    ) {
        companion object {
            fun parse(args: Array<String>): Options {
                // Expected peers are lowercased and deduplicated before the check, so uppercase
                // input is accepted but any length other than 16 hex characters is rejected.
                val expected = args.filter { it.startsWith("--expected-peer=") }
                    .map { it.substringAfter('=').lowercase(Locale.ROOT) }
                    .toSet()
                require(expected.all { it.matches(Regex("[0-9a-f]{16}")) }) {
                    "invalid expected peer"
                }
                // Each value is peer:port; for example 0123456789ABCDEF:4000 gives key
                // 0123456789abcdef and port 4000, a missing colon gives no port and fails, and a
                // repeated peer keeps its last port.
                val fieldLoopback = args.filter { it.startsWith("--field-loopback-peer=") }
                    .associate { entry ->
                        val value = entry.substringAfter('=')
                        val peer = value.substringBefore(':').lowercase(Locale.ROOT)
                        val port = value.substringAfter(':', "").toIntOrNull()
                        require(peer.matches(Regex("[0-9a-f]{16}")) && port != null && port in 1..65_535) {
                            "invalid field loopback peer"
                        }
                        peer to port
                    }
                require(fieldLoopback.keys.all(expected::contains)) {
                    "field loopback peer must be expected"
                }
                // root is required and made absolute and normalized; helper and output get the
                // same treatment but may be absent.
                val root = Path.of(requireNotNull(parse(args, "root"))).toAbsolutePath().normalize()
                val account = requireNotNull(parse(args, "account"))
                require(account.matches(Regex("renbero-courier-field-[a-zA-Z0-9-]{8,64}"))) {
                    "invalid field account"
                }
                // A missing or non-numeric timeout falls back to 180 seconds; the result must lie
                // between 10 and 900.
                val timeout = parse(args, "timeout-seconds")?.toLongOrNull() ?: 180L
                require(timeout in 10L..900L)
                return Options(
                    phase = requireNotNull(parse(args, "phase")),
                    root = root,
                    account = account,
                    helper = parse(args, "helper")?.let(Path::of)?.toAbsolutePath()?.normalize(),
                    output = parse(args, "output")?.let(Path::of)?.toAbsolutePath()?.normalize(),
                    expectedPeers = expected,
                    fieldLoopbackPeers = fieldLoopback,
                    timeoutSeconds = timeout,
                )
            }

            /**
             * The first matching argument wins, and the value is everything after the first '=',
             * so values may themselves contain '='.
             */
            private fun parse(args: Array<String>, name: String): String? =
                args.firstOrNull { it.startsWith("--$name=") }?.substringAfter('=')
        }
    }
}
