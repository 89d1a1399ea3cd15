/*
 * Exercises the field probes end to end. The courier probe runs as separate JVM processes, each
 * with its own home, root and account, and the announce probe runs in this process against a
 * helper script. The loopback test depends on ordering: the identity phase runs for each instance
 * first. Then A's provision phase listens while B's loopback-noise phase connects to the port
 * found through /proc. The resulting evidence is checked for its content, for never being
 * overwritten, and for the failure record a wrong peer produces. A last test covers the argument
 * parsers' refusals and defaults.
 */
package app.renbero.desktop.field

import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

/**
 * Runs the field probes as their README commands do, against the stand-in `security` command
 * (stubs/security, installed as /usr/bin/security where none is) and the stand-in BLE helper.
 * The courier probe ends with exitProcess, so its instances run as child JVMs.
 */
class DesktopFieldProbesTest {
    @TempDir
    lateinit var dir: Path

    private val stubs = Path.of("stubs").toAbsolutePath()

    /**
     * Starts the courier probe's main class on the current java binary and classpath. user.home
     * and HOME both point at a directory per name, so each instance keeps its own local state.
     * stderr is merged into stdout.
     */
    private fun courier(name: String, vararg args: String): ProcessBuilder {
        val home = Files.createDirectories(dir.resolve("home-$name"))
        return ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=$home",
            "-cp",
            System.getProperty("java.class.path"),
            DesktopCourierPhysicalProbe::class.java.name,
            "--root=${dir.resolve("root-$name")}",
            "--account=renbero-courier-field-host-$name-0001",
            *args,
        ).redirectErrorStream(true).also { it.environment()["HOME"] = home.toString() }
    }

    private fun run(name: String, vararg args: String): Pair<Int, String> {
        val process = courier(name, *args).start()
        // The output is read to its end before waitFor, so a child that writes a lot cannot block
        // on a full pipe while the test waits.
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return process.exitValue() to output
    }

    private fun peerId(output: String): String =
        Regex("LOCAL_PEER_ID=([0-9a-f]{16})").find(output)!!.groupValues[1]

    /** The TCP port that [pid] listens on, read from /proc: the LAN server takes 44555 or, if busy, any port. */
    private fun listeningPort(pid: Long): Int? {
        // Collects the targets of the process's open descriptors, where sockets show as
        // socket:[inode]. runCatching skips descriptors that close while they are being read.
        val sockets = Files.list(Path.of("/proc/$pid/fd")).use { fds ->
            fds.toList().mapNotNull { runCatching { Files.readSymbolicLink(it).toString() }.getOrNull() }.toSet()
        }
        // In each /proc/net/tcp row, column 1 is the hex address:port, column 3 the state (0A
        // means listening) and column 9 the socket inode. For example, 0100007F:AE0B gives port
        // 0xAE0B = 44555. The result is null while no listening socket exists yet.
        return listOf("tcp", "tcp6").flatMap { Files.readAllLines(Path.of("/proc/net/$it")).drop(1) }
            .map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it[3] == "0A" && "socket:[${it[9]}]" in sockets }
            ?.let { it[1].substringAfterLast(':').toInt(16) }
    }

    private fun json(path: Path): JsonObject = Json.parseToJsonElement(Files.readString(path)).jsonObject

    @Test
    fun `identity then loopback-noise binds two instances over Noise XX on 127 0 0 1`() {
        if (!Files.exists(Path.of("/usr/bin/security"))) {
            // setExecutable(true, false) makes the copy executable for every user, not only its
            // owner.
            Files.copy(stubs.resolve("security"), Path.of("/usr/bin/security")).toFile().setExecutable(true, false)
        }
        val (identityExit, identityOutput) = run("a", "--phase=identity")
        assertEquals(0, identityExit, identityOutput)
        val peerA = peerId(identityOutput)
        val peerB = peerId(run("b", "--phase=identity").second)
        assertTrue(peerA != peerB)
        // The provision phase of instance A is the listener: its LAN runtime serves the LAN port.
        val log = dir.resolve("a.log")
        val listener = courier(
            "a", "--phase=provision", "--expected-peer=$peerB", "--timeout-seconds=60",
            "--output=${dir.resolve("provision.json")}",
        ).redirectOutput(log.toFile()).start()
        try {
            // Polls every 200 ms for up to 45 seconds and fails early, showing the log, if the
            // listener exits.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45)
            var port: Int? = null
            while (port == null) {
                assertTrue(listener.isAlive && System.nanoTime() < deadline, Files.readString(log))
                Thread.sleep(200)
                port = listeningPort(listener.pid())
            }
            val evidence = dir.resolve("evidence/loopback-noise.json")
            val loopback = arrayOf("--phase=loopback-noise", "--expected-peer=$peerA", "--field-loopback-peer=$peerA:$port")
            val (exit, output) = run("b", *loopback, "--output=$evidence")
            assertEquals(0, exit, output)
            assertTrue("RESULT=PASS" in output)
            // A's identity came back from the keychain unchanged.
            assertEquals(peerA, peerId(Files.readString(log)))
            val passed = json(evidence)
            assertEquals("PASS", passed["status"]!!.jsonPrimitive.content)
            assertEquals("loopback-noise", passed["phase"]!!.jsonPrimitive.content)
            val details = passed["details"]!!.jsonObject
            listOf("noise_xx_completed", "expected_peer_binding_verified", "sas_derived").forEach {
                assertTrue(details[it]!!.jsonPrimitive.boolean, it)
            }
            val text = Files.readString(evidence)
            // The evidence contains neither instance's peer id nor the loopback address.
            assertFalse(peerA in text || peerB in text || "127.0.0.1" in text)

            // Evidence is never overwritten, not even by a failure record.
            assertEquals(1, run("b", *loopback, "--output=$evidence").first)
            assertEquals(text, Files.readString(evidence))
            // A listener whose Noise identity is not the expected peer fails with a FAIL record.
            val wrong = dir.resolve("evidence/wrong-peer.json")
            // The listener on this port is A, so expecting B there must fail the Noise peer
            // binding.
            val (wrongExit, _) = run("b", "--phase=loopback-noise", "--expected-peer=$peerB", "--field-loopback-peer=$peerB:$port", "--output=$wrong")
            assertEquals(1, wrongExit)
            val failed = json(wrong)
            assertEquals("FAIL", failed["status"]!!.jsonPrimitive.content)
            assertEquals("IllegalStateException", failed["error_type"]!!.jsonPrimitive.content)
        } finally {
            listener.destroyForcibly().waitFor()
        }
    }

    @Test
    fun `announce probe writes its evidence through the BLE helper`() {
        // Binding port 0 picks a free port. The socket closes at once and the number reaches the
        // helper through RENBERO_BLE_STUB_PORT.
        val port = ServerSocket(0).use { it.localPort }
        val stub = stubs.resolve("ble-helper/ble/renbero-ble-corebluetooth")
        val helper = dir.resolve("helper").also {
            // A wrapper script that sets the port and execs the helper under stubs with all of its
            // arguments.
            Files.writeString(it, "#!/bin/sh\nRENBERO_BLE_STUB_PORT=$port exec '$stub' \"\$@\"\n")
            it.toFile().setExecutable(true)
        }
        // Started with no arguments, this second helper is the peer the probe connects to, and
        // connected_peer_events must be exactly one.
        val peer = ProcessBuilder(helper.toString()).start()
        try {
            val output = dir.resolve("out/announce.json")
            // main runs in this JVM and returns before the evidence file is read.
            DesktopBleAnnounceFieldProbe.main(arrayOf("--helper=$helper", "--output=$output", "--timeout-seconds=20"))
            val evidence = json(output)
            assertEquals("PASS", evidence["status"]!!.jsonPrimitive.content)
            assertEquals(1, evidence["connected_peer_events"]!!.jsonPrimitive.int)
            assertTrue(evidence["gatt_writes_accepted"]!!.jsonPrimitive.int >= 1)
            assertEquals(0, evidence["gatt_writes_failed"]!!.jsonPrimitive.int)
        } finally {
            peer.destroyForcibly().waitFor()
        }
    }

    @Test
    fun `probes refuse malformed arguments`() {
        val peer = "0123456789abcdef"
        val base = arrayOf("--phase=identity", "--root=${dir.resolve("r")}", "--account=renbero-courier-field-test0001")
        fun refused(vararg args: String) =
            assertFailsWith<IllegalArgumentException> { DesktopCourierPhysicalProbe.Options.parse(args.toList().toTypedArray()) }
        // Four hex digits are too short for a peer id.
        refused(*base, "--expected-peer=0123")
        // 70000 is above the largest TCP port, 65535.
        refused(*base, "--expected-peer=$peer", "--field-loopback-peer=$peer:70000")
        // A loopback address is refused for a peer that no --expected-peer names.
        refused(*base, "--field-loopback-peer=$peer:4000")
        // A timeout of 9 is refused, while the non-numeric timeout below falls back to 180.
        refused(*base, "--timeout-seconds=9")
        // The account must have the expected form even when a root is given, and the next case is
        // refused for lacking --root.
        refused("--phase=identity", "--root=/r", "--account=other-account-0001")
        refused("--phase=identity", "--account=renbero-courier-field-test0001")
        val options = DesktopCourierPhysicalProbe.Options.parse(
            base + arrayOf("--expected-peer=0123456789ABCDEF", "--field-loopback-peer=$peer:4000", "--timeout-seconds=x"),
        )
        // The upper-case expected peer is stored lower-cased, matching the key of the loopback
        // entry.
        assertEquals(setOf(peer), options.expectedPeers)
        assertEquals(mapOf(peer to 4000), options.fieldLoopbackPeers)
        assertEquals(180L, options.timeoutSeconds)

        val helper = dir.resolve("helper").also { Files.writeString(it, "#!/bin/sh\n"); it.toFile().setExecutable(true) }
        val link = Files.createSymbolicLink(dir.resolve("link"), helper)
        val existing = Files.writeString(dir.resolve("existing.json"), "{}")
        val output = dir.resolve("new.json")
        fun announceRefused(vararg args: String) =
            assertFailsWith<IllegalArgumentException> { DesktopBleAnnounceFieldProbe.main(args.toList().toTypedArray()) }
        // An argument without its leading dashes is refused rather than ignored.
        announceRefused("--helper=$helper", "--output=$output", "timeout-seconds=20")
        // 121 seconds is refused, although 20 is accepted in the announce test.
        announceRefused("--helper=$helper", "--output=$output", "--timeout-seconds=121")
        // A symbolic link to an otherwise valid helper is refused.
        announceRefused("--helper=$link", "--output=$output")
        // An existing output file is refused. After all these refusals, the new output path was
        // never created either.
        announceRefused("--helper=$helper", "--output=$existing")
        assertFalse(Files.exists(output))
    }
}
