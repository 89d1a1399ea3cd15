package app.renbero.desktop.lan

import app.renbero.desktop.chat.DesktopConversationActionStore
import app.renbero.desktop.chat.DesktopConversationStore
import app.renbero.desktop.file.DesktopFilePreparer
import app.renbero.desktop.file.DesktopFileVault
import app.renbero.desktop.file.DesktopTransferManifestStore
import app.renbero.desktop.file.LinuxSecretServiceStore
import java.nio.file.Path
import kotlin.test.assertTrue
import kotlin.test.fail

/**
 * One LAN runtime of a test, with its own identity and stores under [dir]/[name]; keys come from the
 * real Secret Service, so the tests run inside a D-Bus session with an unlocked keyring.
 */
internal class LanTestNode(dir: Path, name: String) {
    val root: Path = dir.resolve(name)
    val secrets = LinuxSecretServiceStore()
    /**
     * Vault quota is 1 shl 24 bytes, 16 MiB; the vault and the manifests share one directory.
     */
    val files = root.resolve("vault").let { DesktopFilePreparer(DesktopFileVault(it, 1L shl 24), DesktopTransferManifestStore(it, secrets)) }
    /**
     * Written from the runtime's snapshot callback and read by polling test code, so each write
     * must be visible to other threads.
     */
    @Volatile
    var latest = DesktopLanRuntimeSnapshot()
    /**
     * Replaceable hook, called after latest has been updated.
     */
    @Volatile
    var onSnapshot: (DesktopLanRuntimeSnapshot) -> Unit = {}
    val runtime = DesktopLanRuntime(
        files = files,
        identityProvider = { DesktopLanIdentity.ephemeral() },
        trustStoreProvider = { DesktopLanTrustStore(root.resolve("trust"), secrets) },
        peopleStoreProvider = { DesktopPeopleStore(root.resolve("people"), secrets) },
        profileProvider = { DesktopLocalProfile(name, "Test") },
        conversationStore = DesktopConversationStore(root.resolve("chat"), secrets),
        actionStore = DesktopConversationActionStore(root.resolve("actions"), secrets),
        onSnapshot = { latest = it; onSnapshot(it) },
    )
    /**
     * Throws until the runtime has published its local peer id, which is why pairOnLoopback awaits
     * that first.
     */
    val peerId: String get() = requireNotNull(latest.localPeerIdHex)

    fun peer(id: String) = latest.peers.firstOrNull { it.peerIdHex == id }

    /** The port the runtime's server actually bound. */
    fun port(): Int = DesktopLanRuntime::class.java.getDeclaredField("server")
        .apply { isAccessible = true }.get(runtime).let { (it as DesktopLanServer).port }
}

internal fun await(what: String, condition: () -> Boolean) {
    // A 30 s deadline on the monotonic nanoTime clock.
    val deadline = System.nanoTime() + 30_000_000_000L
    while (!condition()) {
        if (System.nanoTime() > deadline) fail("timed out waiting for $what")
        Thread.sleep(50)
    }
}

/**
 * Starts alice and bob under [dir] (each put in [nodes] for the test to close), dials alice from bob
 * over loopback and confirms the code on both sides; [beforeConfirm] runs once both show the code.
 */
internal fun pairOnLoopback(
    dir: Path,
    nodes: MutableList<LanTestNode>,
    beforeConfirm: (LanTestNode, LanTestNode) -> Unit = { _, _ -> },
): Pair<LanTestNode, LanTestNode> {
    // Discovery stays on this machine; the peers are joined through the loopback dial.
    System.setProperty("renbero.lan.bindAddress", "127.0.0.1")
    // Each node joins nodes before it starts, so the test's cleanup closes it even if a later step
    // fails.
    val (alice, bob) = listOf("alice", "bob").map { LanTestNode(dir, it).also { node -> nodes += node; node.runtime.start() } }
    await("both peer ids") { alice.latest.localPeerIdHex != null && bob.latest.localPeerIdHex != null }
    // bob dials alice at the port her server actually bound.
    assertTrue(bob.runtime.connectFieldLoopback(alice.peerId, alice.port()))
    await("a session on both sides") { alice.peer(bob.peerId)?.pairingSas != null && bob.peer(alice.peerId)?.pairingSas != null }
    beforeConfirm(alice, bob)
    // Each side confirms the other with the code it shows, then the await below waits until both
    // report the other authenticated.
    assertTrue(alice.runtime.confirm(bob.peerId))
    assertTrue(bob.runtime.confirm(alice.peerId))
    await("mutual authentication") { alice.peer(bob.peerId)?.authenticated == true && bob.peer(alice.peerId)?.authenticated == true }
    return alice to bob
}
