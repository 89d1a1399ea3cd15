/*
 * Tests the circle controller with devices in one process, wired straight to each other instead of
 * over a network. Each Node's send callback passes bytes into the linked node's receive. When the
 * object is accepted, it feeds the sender a receiveAck keyed by the object's digest. The up and
 * drop flags let a test cut a link, or lose an object after it was handed over. Snapshots pushed
 * by each controller land in last, which tests read through circle(), and open() builds a second
 * controller on the same root to check persisted state.
 */
package app.renbero.desktop.circle

import app.renbero.desktop.lan.DesktopLanCirclePeer
import app.renbero.desktop.lan.DesktopLanIdentity
import app.renbero.shared.circle.CircleRole
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DesktopCircleControllerTest {
    @TempDir
    lateinit var dir: Path

    private val hex = HexFormat.of()

    /**
     * One device: its sender hands each object to the other device's receive, as an
     * authenticated LAN session would, and acknowledges it only when it was accepted.
     */
    private inner class Node(name: String) {
        val identity = DesktopLanIdentity.ephemeral()
        val root: Path = dir.resolve(name)
        val peerIdHex: String = hex.formatHex(identity.peerId)
        val links = mutableListOf<Node>()
        val sent = mutableListOf<ByteArray>()
        var up = true
        var drop = false
        var last: DesktopCircleSnapshot? = null
        // This is initialized after links, sent and last, so those fields already exist if the
        // controller calls send or its snapshot callback while it is being built.
        val controller = open()

        // Every call makes a new controller over the same root directory, and tests call it again
        // to read state back from disk.
        fun open() = DesktopCircleController(root, identity, { links.map { it.asPeer() } }, ::send, { last = it })
        fun asPeer() = DesktopLanCirclePeer(peerIdHex, identity.signingPublicKey, identity.noisePublicKey())
        // single() fails the test unless the latest snapshot holds exactly one circle.
        fun circle() = assertNotNull(last?.circles?.single())

        fun deliver(to: Node, bytes: ByteArray) =
            to.controller.receive(peerIdHex, identity.signingPublicKey, identity.noisePublicKey(), bytes)

        private fun send(peer: String, bytes: ByteArray): Boolean {
            // first throws when the peer is not linked, so a send to an unknown device fails the
            // test.
            val to = links.first { it.peerIdHex == peer }
            // If either side is down, the object was never handed over: send returns false and
            // nothing is recorded in sent.
            if (!up || !to.up) return false
            sent += bytes
            // Reports a successful hand-off but neither delivers nor acknowledges, as when a
            // session closes before its ack.
            if (drop) return true
            return deliver(to, bytes).also { accepted ->
                if (accepted) controller.receiveAck(peer, hex.formatHex(MessageDigest.getInstance("SHA-256").digest(bytes).copyOf(16)))
            }
        }
    }

    /**
     * Gives each node every other node from the same call. Linking the same nodes twice would add
     * duplicate entries.
     */
    private fun link(vararg nodes: Node) = nodes.forEach { node -> node.links += nodes.filter { it !== node } }

    /**
     * Compares members as a set of (root, peer, role) triples, ignoring their order and any other
     * field.
     */
    private fun DesktopCircleView.memberKeys() = members.map { Triple(it.rootIdHex, it.peerIdHex, it.role) }.toSet()

    @Test
    fun memberJoinsAndMessagesAreAcknowledged() {
        val a = Node("a")
        val b = Node("b")
        link(a, b)
        val id = assertNotNull(a.controller.createCircle("Семья"), a.last?.status)
        assertTrue(a.controller.addMember(id, b.peerIdHex, CircleRole.MEMBER))

        val onA = a.circle()
        val onB = b.circle()
        // Creating the circle and adding one member leaves it at epoch 2. The second add in
        // refusesForgedForeignAndStaleObjects brings it to 3.
        assertEquals(2L, onA.epoch)
        assertEquals(onA.epoch, onB.epoch)
        assertEquals("Семья", onB.name)
        assertEquals(onA.memberKeys(), onB.memberKeys())
        assertEquals(CircleRole.OWNER, onA.localRole)
        assertEquals(CircleRole.MEMBER, onB.localRole)
        assertEquals(0, onA.pendingObjects)
        assertTrue(onA.ready && onB.ready)

        assertTrue(b.controller.sendMessage(id, "Привет, круг"))
        val received = a.circle().messages.single()
        assertEquals("Привет, круг", received.text)
        assertFalse(received.outgoing)
        val own = b.circle().messages.single()
        assertEquals(received.idHex, own.idHex)
        // a is the only other device, and its acknowledgement has come back, so one of one devices
        // has the message.
        assertEquals(1, own.deliveredDevices)
        assertEquals(1, own.targetDevices)
        assertEquals(0, b.circle().pendingObjects)

        // The state read back from disk is the same circle.
        assertEquals(a.controller.snapshot().circles, a.open().snapshot().circles)
    }

    @Test
    fun objectsStayPendingUntilTheMemberIsHeardFromAgain() {
        val a = Node("a")
        val b = Node("b")
        link(a, b)
        val id = assertNotNull(a.controller.createCircle("Работа"))
        a.controller.addMember(id, b.peerIdHex, CircleRole.MEMBER)

        b.up = false
        assertTrue(a.controller.sendMessage(id, "пока офлайн"))
        // sendMessage still returns true: the message is kept and counted as pending for b.
        assertEquals(1, a.circle().pendingObjects)
        assertFalse(a.circle().ready)
        assertEquals(0, a.circle().messages.single().deliveredDevices)
        assertTrue(b.circle().messages.isEmpty())

        // Reopened, the pending object is still counted.
        assertEquals(1, a.open().snapshot().circles.single().pendingObjects)

        b.up = true
        assertTrue(b.controller.sendMessage(id, "снова здесь"))
        // A message from b reaching a is enough: a resends its pending object and it is
        // acknowledged with no explicit call.
        assertEquals(0, a.circle().pendingObjects)
        assertEquals(1, a.circle().messages.single { it.outgoing }.deliveredDevices)
        assertEquals(setOf("пока офлайн", "снова здесь"), b.circle().messages.map { it.text }.toSet())
    }

    @Test
    fun aPendingObjectIsSentAgainWhenTheMembersSessionComesBack() {
        val a = Node("a")
        val b = Node("b")
        link(a, b)
        val id = assertNotNull(a.controller.createCircle("Дом"))
        a.controller.addMember(id, b.peerIdHex, CircleRole.MEMBER)

        // Handed to a session that closes before it is acknowledged.
        a.drop = true
        assertTrue(a.controller.sendMessage(id, "дошло?"))
        assertEquals(1, a.circle().pendingObjects)
        a.drop = false
        // sessionChanged makes a resend the pending object. drop is now off, so the object is
        // delivered and acknowledged.
        a.controller.sessionChanged(b.peerIdHex)
        assertEquals(0, a.circle().pendingObjects)
        assertEquals(1, a.circle().messages.single().deliveredDevices)
        assertEquals(listOf("дошло?"), b.circle().messages.map { it.text })
    }

    @Test
    fun refusesForgedForeignAndStaleObjects() {
        val a = Node("a")
        val b = Node("b")
        val c = Node("c")
        val outsider = Node("d")
        link(a, b, c)
        val id = assertNotNull(a.controller.createCircle("Друзья"))
        val circleId = hex.parseHex(id)
        a.controller.addMember(id, b.peerIdHex, CircleRole.MEMBER)
        // The last object a sent after the first add is the epoch-2 manifest. After the second
        // add, the last object is the epoch-3 manifest.
        val epochTwo = a.sent.last()
        a.controller.addMember(id, c.peerIdHex, CircleRole.MEMBER)
        val epochThree = a.sent.last()
        assertEquals(3L, b.circle().epoch)
        fun message(from: Node, epoch: Long, text: String) = DesktopCircleController.signedCircleMessage(
            from.identity, circleId, epoch, ByteArray(16).also { it[0] = text.length.toByte() }, 1L, text,
        )

        // Stale epoch: an older manifest and a message signed for an older epoch.
        assertFalse(a.deliver(b, epochTwo))
        assertFalse(a.deliver(b, message(a, 2, "старое")))
        // A manifest sent again is a duplicate, not a refusal.
        assertTrue(a.deliver(b, epochThree))

        // Bad signature: one flipped bit, in a message and in a manifest.
        val valid = message(a, 3, "подписано")
        // Flips the lowest bit of the final byte of a validly signed message.
        assertFalse(a.deliver(b, valid.copyOf().also { it[it.size - 1] = (it.last().toInt() xor 1).toByte() }))
        assertFalse(a.deliver(b, epochThree.copyOf().also { it[20] = (it[20].toInt() xor 1).toByte() }))

        // Not in the circle: an outsider's own message, and a member's message through the
        // outsider's session. An undecodable object is refused too.
        assertFalse(outsider.deliver(b, message(outsider, 3, "чужое")))
        // deliver passes the outsider's keys as the session identity, so even a member's signed
        // message is refused when it arrives through a non-member's session.
        assertFalse(outsider.deliver(b, valid))
        assertFalse(a.deliver(b, byteArrayOf(9, 9, 9)))

        assertEquals(3L, b.circle().epoch)
        assertTrue(b.circle().messages.isEmpty())
        assertTrue(b.last!!.status.startsWith("Объект круга отклонён"))
        // The same valid message is accepted afterwards, which shows none of the refusals left
        // state behind.
        assertTrue(a.deliver(b, valid))
        assertEquals(listOf("подписано"), b.circle().messages.map { it.text })
    }
}
