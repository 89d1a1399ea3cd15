/*
 * Command-line field probe that starts the native BLE helper and sends one signed ANNOUNCE from a
 * throwaway identity over a connected link. It then waits until the helper reports a written
 * frame. On success it writes a JSON evidence record to a fresh output path through a temporary
 * file and a move. The transport callbacks share atomics: onConnected claims the send, and
 * onSnapshot keeps the first snapshot with a written frame and releases the latch that main waits
 * on.
 */
package app.renbero.desktop.field

import app.renbero.desktop.ble.DesktopBleAnnounce
import app.renbero.desktop.ble.DesktopBleNativeSnapshot
import app.renbero.desktop.ble.DesktopBleNativeTransport
import app.renbero.desktop.ble.DesktopMeshPacketCodec
import app.renbero.desktop.lan.DesktopLanIdentity

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object DesktopBleAnnounceFieldProbe {
  @JvmStatic
  fun main(args: Array<String>) {
    // The key is the text before the first '=' and the value is everything after it. A repeated
    // key keeps its last value.
    val values = args.associate { argument ->
      require(argument.startsWith("--") && argument.contains('=')) { "invalid argument" }
      argument.substringAfter("--").substringBefore('=') to argument.substringAfter('=')
    }
    val helper = Path.of(requireNotNull(values["helper"])).toAbsolutePath().normalize()
    val output = Path.of(requireNotNull(values["output"])).toAbsolutePath().normalize()
    // A missing or non-numeric timeout becomes 30 seconds, and the check below still bounds it to
    // 5 through 120.
    val timeout = values["timeout-seconds"]?.toLongOrNull() ?: 30L
    require(timeout in 5L..120L)
    require(Files.isRegularFile(helper, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(helper) && Files.isExecutable(helper)) {
      "native helper is missing or unsafe"
    }
    // A dangling symlink at this path also counts as existing, so earlier evidence is never
    // replaced.
    require(!Files.exists(output, LinkOption.NOFOLLOW_LINKS)) { "field evidence already exists" }
    val identity = DesktopLanIdentity.ephemeral()
    val packet = DesktopBleAnnounce.create(identity)
    // Decoding and verifying locally first means only a well-formed, correctly signed packet is
    // sent.
    val decoded = requireNotNull(DesktopMeshPacketCodec.decode(packet))
    require(DesktopMeshPacketCodec.verify(decoded, identity.signingPublicKey))
    val started = Instant.now().toString()
    val completed = CountDownLatch(1)
    val sendQueued = AtomicBoolean(false)
    val connected = AtomicInteger(0)
    val latest = AtomicReference(DesktopBleNativeSnapshot())
    val successful = AtomicReference<DesktopBleNativeSnapshot?>(null)
    // This is set after construction because onConnected needs the transport that is still being
    // built.
    val transportRef = AtomicReference<DesktopBleNativeTransport>()
    val transport =
      DesktopBleNativeTransport(executableProvider = { helper }, onPacket = { _, _ -> },
      onConnected = { linkId ->
          connected.incrementAndGet()
          if (!sendQueued.compareAndSet(false, true) || !transportRef.get().send(linkId, packet)) {
            // Allow another attempt on a later connection while nothing has been written yet.
            if (latest.get().writtenFrames == 0L) sendQueued.set(false)
          }
        },
      onSnapshot = { snapshot ->
          latest.set(snapshot)
          if (snapshot.writtenFrames >= 1) {
            // Later qualifying snapshots leave this first one in place.
            successful.compareAndSet(null, snapshot)
          completed.countDown()
          }
        })
    transportRef.set(transport)
    try {
      check(transport.start()) { "native BLE helper did not start" }
      check(completed.await(timeout, TimeUnit.SECONDS)) { "signed Desktop ANNOUNCE was not written over GATT" }
    } finally {
      // The helper is closed whether the wait succeeded or threw.
      transport.close()
    }
    val snapshot = checkNotNull(successful.get())
    // A kept snapshot with any write failure aborts before evidence is written.
    check(snapshot.writtenFrames >= 1 && snapshot.writeFailures == 0L)
    val evidence =
      buildJsonObject {
        put("schema", "app.renbero.desktop-ble-announce-physical.v1")
        put("status", "PASS")
        put("platform", "macos")
        put("physical", true)
        put("started_utc", started)
        put("finished_utc", Instant.now().toString())
        put("connected_peer_events", connected.get())
        put("gatt_writes_accepted", snapshot.writtenFrames)
        put("gatt_writes_failed", snapshot.writeFailures)
        put("packet_bytes", packet.size)
        put("signature_verified_before_send", true)
        put("carrier_only_capability", true)
        put("peer_identifiers_persisted", false)
        put("payload_persisted", false)
        put("durable_identity_used", false)
      }.toString() + "\n"
    Files.createDirectories(output.parent)
    // Creating the temporary file in the target directory keeps the move within one file system.
    val temporary = Files.createTempFile(output.parent, ".${output.fileName}.", ".partial")
    try {
      Files.writeString(temporary, evidence)
      try {
        Files.move(temporary, output, StandardCopyOption.ATOMIC_MOVE)
      } catch (_: AtomicMoveNotSupportedException) {
        // The fallback is a plain move when the file system lacks atomic rename.
        Files.move(temporary, output)
      }
    } finally {
      // After a successful move there is nothing left to delete. After a failed write, this
      // removes the partial file.
      Files.deleteIfExists(temporary)
      packet.fill(0)
    }
  }
}
