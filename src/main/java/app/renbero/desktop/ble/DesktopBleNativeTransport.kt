/*
 * Runs the native BLE helper as a child process and talks to it over stdio. A writer thread drains
 * a bounded queue of JSON send commands to stdin, a reader thread parses event lines from stdout,
 * and a third thread reads stderr. Incoming frames are reassembled into packets for onPacket,
 * while peer, state and write events update the peer registry and a snapshot republished through
 * onSnapshot. start blocks until a matching hello arrives or the handshake times out. The shared
 * running flag decides whether close or the reader's exit performs teardown.
 */
package app.renbero.desktop.ble

import java.io.BufferedReader
import java.io.BufferedWriter
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The helper is chosen by OS name and looked up in the ble directory of the packaged resources.
 * This throws when the resources directory property is missing or blank, and start reports that as
 * helper not found.
 */
private fun defaultDesktopBleHelper(): Path {
    val os = System.getProperty("os.name").lowercase(Locale.ROOT)
    val name = if (os.contains("win")) "renbero-ble-winrt.exe" else "renbero-ble-corebluetooth"
    val root = System.getProperty("compose.application.resources.dir")
        ?.takeIf { it.isNotBlank() }
        ?.let(Path::of)
        ?: error("packaged BLE helper resource directory is unavailable")
    val bundled = root.resolve("ble").resolve(name)
    if (Files.isExecutable(bundled)) return bundled
    // On Windows the bundled path is returned even if it is not executable, so start's executable
    // check refuses it.
    if (os.contains("win")) return bundled
    // Non-executable bundled helper is copied to a user-writable location first.
    return DesktopNativeHelperMaterializer.materialize(
        bundled,
        Path.of(System.getProperty("user.home")).resolve("Library/Application Support/RenbeRo/native/ble-v1").resolve(name),
    )
}

/**
 * One frame is one command, so a batch needing more slots than remain is refused whole.
 */
private const val outboundQueueSize = 512
private const val writerPollSeconds = 1L
private const val handshakeTimeoutSeconds = 5L
private const val shutdownTimeoutSeconds = 2L
private const val maxMalformedLines = 8
private const val maxStderrLines = 64

/**
 * Клиент native stdio-протокола v1 для BLE helper. После [maxMalformedLines] нераспознанных строк
 * чтение событий helper прекращается.
 */
internal class DesktopBleNativeTransport(
    private val executableProvider: () -> Path = ::defaultDesktopBleHelper,
    private val onPacket: (String, ByteArray) -> Unit,
    private val onConnected: (String) -> Unit = {},
    private val onDisconnected: (String) -> Unit = {},
    private val onSnapshot: (DesktopBleNativeSnapshot) -> Unit = {},
) : AutoCloseable {

    // Set only after the process launches and cleared by whichever of close or the reader thread's
    // exit gets there first, so teardown runs once.
    private val running = AtomicBoolean(false)
    private val outbound = ArrayBlockingQueue<String>(outboundQueueSize)
    // Serializes stdin writes between the writer thread and the stop command in close, so their
    // lines do not interleave.
    private val writeLock = Any()
    private val reassembler = DesktopBleFrameReassembler()
    private val peers = DesktopBlePeerRegistry()
    private var process: Process? = null
    private var readerThread: Thread? = null
    private var writerThread: Thread? = null
    private var errorThread: Thread? = null
    // Replaced as a whole by publish, which holds the instance lock.
    private var snapshot = DesktopBleNativeSnapshot()

    /** Запускает helper; успех означает только process launch + валидный protocol v1 hello. */
    @Synchronized
    fun start(): Boolean {
        // A repeat call while running returns the current availability instead of spawning a
        // second helper.
        if (running.get()) return snapshot.available
        val executable = runCatching {
            // If the provider throws, as the default one does without a resources directory, the
            // non-local return in onFailure makes start return false.
            executableProvider().toAbsolutePath().normalize()
        }.onFailure { error ->
            publish(snapshot.copy(status = "BLE helper не найден: ${error.message}"))
            return false
        }.getOrThrow()
        // Before launch, refuses a path that is a symlink, is not a regular file or is not
        // executable.
        if (
            !Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS) ||
                Files.isSymbolicLink(executable) ||
                !Files.isExecutable(executable)
        ) {
            publish(snapshot.copy(status = "BLE helper недоступен или небезопасен"))
            return false
        }
        val startedProcess = runCatching {
            // stderr stays a separate stream so that stdout carries only protocol lines.
            ProcessBuilder(executable.toString()).redirectErrorStream(false).start()
        }.onFailure { error ->
            publish(snapshot.copy(status = "BLE helper не запущен: ${error.message}"))
            return false
        }.getOrThrow()
        process = startedProcess
        // running is set before the threads start because each thread's loop exits as soon as it
        // reads false.
        running.set(true)
        // The reader counts this down on a hello carrying VERSION, and start waits on it below.
        val handshake = CountDownLatch(1)
        readerThread = thread(
            start = true,
            isDaemon = true,
            name = "renbero-ble-native-reader",
        ) {
            startedProcess.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                readEvents(reader, handshake)
            }
            // The compareAndSet lets only one of this block and close clear peers and report
            // disconnects. This block runs when the helper exits or the reader stops on bad input.
            if (running.compareAndSet(true, false)) {
                val lost = peers.clear()
                reassembler.clear()
                publish(
                    snapshot.copy(
                        available = false,
                        state = "failed",
                        peers = emptyMap(),
                        status = "BLE helper завершился",
                    ),
                )
                // Disconnect callbacks run only after the failed snapshot has been published.
                lost.forEach(onDisconnected)
            }
        }
        writerThread = thread(
            start = true,
            isDaemon = true,
            name = "renbero-ble-native-writer",
        ) {
            startedProcess.outputStream.bufferedWriter(Charsets.UTF_8).use(::writeCommands)
        }
        // stderr не выводится в UI-процесс и читается только для предотвращения блокировки pipe.
        errorThread = thread(start = true, isDaemon = true, name = "renbero-ble-native-errors") {
            startedProcess.errorStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.take(maxStderrLines).forEach {}
            }
        }
        // Without a hello within 5 seconds, start tears the helper down. close publishes an empty
        // snapshot, so the failed status is published afterwards and is the one that remains.
        if (!handshake.await(handshakeTimeoutSeconds, TimeUnit.SECONDS)) {
            close()
            publish(
                snapshot.copy(
                    available = false,
                    state = "failed",
                    status = "BLE helper не подтвердил protocol v1",
                ),
            )
            return false
        }
        // true means only that the handshake completed; adapter readiness arrives later as a state
        // event.
        return true
    }

    /** Отправляет один пакет, нарезанный на кадры под MTU линии. */
    fun send(linkId: String, packet: ByteArray): Boolean = sendPackets(linkId, listOf(packet))

    /**
     * Нарезает группу пакетов под MTU и помещает её в очередь атомарно.
     * false означает нехватку места или отсутствие MTU для линии; valid packets не могут быть
     * частично дропнуты очередью.
     */
    fun sendPackets(linkId: String, packets: List<ByteArray>): Boolean {
        // A link with no MTU in the registry gets nothing queued.
        val mtu = peers.mtu(linkId) ?: return false
        if (packets.isEmpty()) return false
        // If the codec cannot split a packet or the protocol refuses a frame, the whole batch
        // fails instead of being sent in part.
        val commands = runCatching {
            packets
                .flatMap { packet -> DesktopBleFrameCodec.split(packet, mtu) }
                .map { frame -> DesktopBleNativeProtocol.send(linkId, frame) }
        }.getOrNull() ?: return false
        // Locking on the queue keeps the capacity check and the offers together against other
        // senders. For example, with 3 free slots a batch of 4 commands is refused and nothing is
        // queued.
        return synchronized(outbound) {
            if (outbound.remainingCapacity() < commands.size) {
                false
            } else {
                commands.all(outbound::offer)
            }
        }
    }

    @Synchronized
    fun currentSnapshot(): DesktopBleNativeSnapshot = snapshot.copy(peers = snapshot.peers.toMap())

    private fun readEvents(reader: BufferedReader, handshake: CountDownLatch) {
        var malformed = 0
        while (running.get()) {
            // A null from readLine means the helper closed stdout. The loop then ends and the exit
            // handling in start runs.
            val line = reader.readLine() ?: break
            when (val event = DesktopBleNativeProtocol.parse(line)) {
                is DesktopBleNativeEvent.Hello -> {
                    // A hello with another protocol number ends reading without releasing the
                    // handshake, so start times out and fails.
                    if (event.protocol != DesktopBleNativeProtocol.VERSION) break
                    handshake.countDown()
                }

                is DesktopBleNativeEvent.State -> synchronized(this) {
                    // Any state other than ready drops all peers and partial frame assemblies, and
                    // each dropped peer is reported as disconnected after publishing.
                    val ready = event.value == "ready"
                    val lost = if (ready) emptyList() else peers.clear()
                    if (!ready) reassembler.clear()
                    publish(
                        snapshot.copy(
                            available = ready,
                            state = event.value,
                            peers = peers.snapshot(),
                            status = if (ready) "BLE adapter готов" else "BLE: ${event.value}",
                        ),
                    )
                    lost.forEach(onDisconnected)
                }

                is DesktopBleNativeEvent.Peer -> synchronized(this) {
                    // update returns a transition whose flags decide which callbacks fire. On
                    // disconnect, the peer's partial frames are dropped before onDisconnected
                    // runs.
                    val transition = peers.update(event.id, event.connected, event.mtu)
                    if (transition.connected) onConnected(event.id)
                    if (transition.disconnected) {
                        reassembler.clear(event.id)
                        onDisconnected(event.id)
                    }
                    publish(
                        snapshot.copy(
                            peers = peers.snapshot(),
                            status = "BLE: подключений ${peers.snapshot().size}",
                        ),
                    )
                }

                is DesktopBleNativeEvent.Frame -> {
                    // Reassembly runs outside the instance lock; only the snapshot updates take
                    // it.
                    when (val ingress = reassembler.offer(event.id, event.bytes)) {
                        is DesktopBleFrameIngress.Packet -> {
                            synchronized(this) {
                                publish(
                                    snapshot.copy(
                                        receivedPackets = snapshot.receivedPackets + 1,
                                        pendingFrameAssemblies = reassembler.pendingCount(),
                                    ),
                                )
                            }
                            // onPacket is called after the lock is released, so the handler does
                            // not run under it.
                            onPacket(event.id, ingress.bytes)
                        }
                        DesktopBleFrameIngress.Incomplete -> synchronized(this) {
                            publish(snapshot.copy(pendingFrameAssemblies = reassembler.pendingCount()))
                        }
                        DesktopBleFrameIngress.Invalid -> synchronized(this) {
                            // Invalid frames raise the malformed counter too, but only unparseable
                            // lines compare it against maxMalformedLines.
                            malformed++
                            publish(
                                snapshot.copy(
                                    invalidFrames = snapshot.invalidFrames + 1,
                                    pendingFrameAssemblies = reassembler.pendingCount(),
                                ),
                            )
                        }
                    }
                }

                is DesktopBleNativeEvent.Write -> synchronized(this) {
                    // Each write acknowledgement adds 1 to exactly one counter: accepted goes to
                    // writtenFrames, refused goes to writeFailures.
                    val written = snapshot.writtenFrames + if (event.accepted) 1 else 0
                    val failed = snapshot.writeFailures + if (event.accepted) 0 else 1
                    publish(
                        snapshot.copy(
                            writtenFrames = written,
                            writeFailures = failed,
                            status = if (event.accepted) {
                                "BLE: записано кадров $written"
                            } else {
                                "BLE: ошибка GATT-записи ($failed)"
                            },
                        ),
                    )
                }

                // null covers both unparseable lines and unknown event names.
                null -> {
                    malformed++
                    if (malformed >= maxMalformedLines) break
                }
            }
        }
    }

    private fun writeCommands(writer: BufferedWriter) {
        while (running.get()) {
            // The 1-second poll timeout lets the loop recheck running instead of blocking on an
            // empty queue.
            val command = outbound.poll(writerPollSeconds, TimeUnit.SECONDS) ?: continue
            synchronized(writeLock) {
                // Each command is written as one line and flushed at once, matching the helper's
                // line-delimited protocol.
                writer.write(command)
                writer.newLine()
                writer.flush()
            }
        }
    }

    @Synchronized
    private fun publish(value: DesktopBleNativeSnapshot) {
        snapshot = value
        onSnapshot(value)
    }

    override fun close() {
        // Only the caller that flips running to false tears down. Later calls, and calls made
        // after the reader already did so, return at once.
        if (!running.compareAndSet(true, false)) return
        process?.let { child ->
            runCatching {
                // The stop line goes straight to stdin under writeLock, so it cannot land inside a
                // command the writer thread is writing. Write errors, such as on an exited
                // process, are ignored.
                synchronized(writeLock) {
                    child.outputStream.write(
                        (DesktopBleNativeProtocol.stop() + "\n").encodeToByteArray(),
                    )
                    child.outputStream.flush()
                }
            }
            // Shutdown escalates in steps: it allows 2 seconds for a clean exit after stop, then
            // calls destroy, then waits 1 more second before destroyForcibly.
            if (!child.waitFor(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                child.destroy()
            }
            if (child.isAlive && !child.waitFor(1, TimeUnit.SECONDS)) {
                child.destroyForcibly()
            }
        }
        // Commands still pending are discarded, not sent.
        outbound.clear()
        val lost = peers.clear()
        reassembler.clear()
        lost.forEach(onDisconnected)
        // Each join waits at most 500 ms, so close returns even if a thread stays blocked.
        listOf(readerThread, writerThread, errorThread).forEach { worker ->
            worker?.join(500)
        }
        // Ends by publishing the default stopped snapshot.
        publish(DesktopBleNativeSnapshot())
    }
}
