/*
 * Listens on a TCP port and passes each accepted socket to a pooled daemon worker, which runs
 * DesktopLanConnection.accept with the local identity. Connections that succeed are added to a
 * shared list and given to onConnection. On failure the socket is closed and the error goes to
 * onError. Call start only once, or again after close. close shuts the listener and every tracked
 * connection, then stops the workers.
 */
package app.renbero.desktop.lan

import java.io.Closeable
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class DesktopLanServer(
    private val identity: DesktopLanIdentity,
    private val onConnection: (DesktopLanConnection) -> Unit,
    private val onError: (Exception) -> Unit = {},
) : Closeable {
    private val workers = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "renbero-lan-worker").apply { isDaemon = true }
    }
    private val connections = CopyOnWriteArrayList<DesktopLanConnection>()
    private var serverSocket: ServerSocket? = null

    // Reports 0 until start has bound a socket, and again after close.
    val port: Int get() = serverSocket?.localPort ?: 0

    @Synchronized
    fun start(port: Int = DesktopLanConnection.DEFAULT_PORT) {
        // A second start on a running server throws IllegalStateException.
        check(serverSocket == null)
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(port))
        serverSocket = socket
        thread(name = "renbero-lan-accept", isDaemon = true) {
            while (!socket.isClosed) {
                try {
                    val accepted = socket.accept()
                    // The handshake runs off the accept thread, so a slow peer does not block
                    // other peers from connecting.
                    workers.execute {
                        try {
                            val connection = DesktopLanConnection.accept(accepted, identity)
                            connections += connection
                            onConnection(connection)
                        } catch (error: SocketTimeoutException) {
                            accepted.close()
                            onError(error)
                        } catch (error: Exception) {
                            accepted.close()
                            onError(error)
                        }
                    }
                } catch (error: Exception) {
                    // After close shuts the listener, accept throws, and that expected error is
                    // not reported.
                    if (!socket.isClosed) onError(error)
                }
            }
        }
    }

    override fun close() {
        serverSocket?.close()
        serverSocket = null
        connections.forEach { it.close() }
        connections.clear()
        workers.shutdownNow()
    }
}
