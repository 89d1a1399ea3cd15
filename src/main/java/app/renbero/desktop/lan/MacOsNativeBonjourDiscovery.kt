/*
 * Discovers LAN peers on macOS through the DNS-SD C API loaded with JNA. A browse for the service
 * type is polled on its own daemon thread, and each added instance is resolved to host, port and
 * TXT data, then to IPv4 and IPv6 addresses, each step on a further polling thread. Removals go to
 * onPeerRemoved and resolved peers go to onPeer, both under a token built from interface, domain,
 * type and name. The polling threads check a shared closed flag and free their native refs when
 * they stop.
 */
package app.renbero.desktop.lan

import com.sun.jna.Callback
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.io.Closeable
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Optional macOS discovery path over the native DNS-SD API. Native libraries are loaded
 * only on macOS; on other operating systems createIfSupported returns null.
 */
internal class MacOsNativeBonjourDiscovery private constructor(
    private val api: DnsSdApi,
    private val system: NativeSystemApi,
    private val onPeer: (String, DesktopLanPeer?) -> Unit,
    private val onPeerRemoved: (String, String?) -> Unit,
) : Closeable {
    /**
     * Volatile because the browse thread clears it in its finally block while callers read it from
     * other threads.
     */
    @Volatile
    var isStarted: Boolean = false
        private set
    /**
     * Set once by close; every callback and polling loop checks it before doing more work.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Holds the live browse ref. The browse loop runs only while this still equals its own ref.
     */
    private val browseRef = AtomicReference<Pointer?>()
    /**
     * Refs of resolve and address lookups in flight. Whichever call removes a ref from this set
     * frees it, so each ref is deallocated only once.
     */
    private val operationRefs = ConcurrentHashMap.newKeySet<Pointer>()

    /**
     * Kept in a field so the JNA callback object passed to the native browse stays reachable for
     * as long as that browse can call it.
     */
    private val browseCallback =
        DnsSdBrowseReply { _, flags, interfaceIndex, errorCode, name, regtype, domain, _ ->
            if (closed.get() || errorCode != DNS_SD_NO_ERROR || name == null || regtype == null || domain == null) return@DnsSdBrowseReply
            val token = serviceToken(interfaceIndex, name, regtype, domain)
            // Without the Add flag the instance went away. The token matches the one given to
            // onPeer, so the listener can drop that peer.
            if (flags and DNS_SERVICE_FLAGS_ADD == 0) {
                onPeerRemoved(token, null)
            } else {
                resolve(token, interfaceIndex, name, regtype, domain)
            }
        }

    /**
     * Throws IllegalStateException if the browse is already started or this object is closed.
     */
    fun start() {
        check(!isStarted)
        check(!closed.get())
        val ref = PointerByReference()
        val error = api.DNSServiceBrowse(
            ref,
            0,
            0,
            "_renbero._tcp.local.".removeSuffix(".local."),
            "local.",
            browseCallback,
            null,
        )
        check(error == DNS_SD_NO_ERROR && ref.value != null) {
            "Native Bonjour browse could not start (error $error)"
        }
        browseRef.set(ref.value)
        isStarted = true
        // Browse replies, and the resolves they start, are delivered on the thread created here,
        // inside DNSServiceProcessResult.
        processBrowse(ref.value)
    }

    /**
     * Polls the browse socket every POLL_INTERVAL_MILLIS. The loop ends on close, when browseRef
     * no longer holds this ref, on a processing error, or on a poll failure.
     */
    private fun processBrowse(ref: Pointer) {
        thread(
            name = "renbero-native-bonjour",
            isDaemon = true,
        ) {
            try {
                while (!closed.get() && browseRef.get() == ref) {
                    when (waitForResult(ref, POLL_INTERVAL_MILLIS)) {
                        ResultAvailability.READY -> {
                            // An exception from the native call counts as an internal error, so
                            // the loop ends instead of the thread dying with the ref still
                            // allocated.
                            val processError = runCatching { api.DNSServiceProcessResult(ref) }
                                .getOrDefault(DNS_SD_INTERNAL_ERROR)
                            if (processError != DNS_SD_NO_ERROR) break
                        }
                        ResultAvailability.TIMEOUT -> Unit
                        ResultAvailability.FAILED -> break
                    }
                }
            } finally {
                // compareAndSet clears the field only if it still holds this ref, so a newer ref
                // stored there is left alone.
                browseRef.compareAndSet(ref, null)
                isStarted = false
                runCatching { api.DNSServiceRefDeallocate(ref) }
            }
        }
    }

    private fun resolve(
        token: String,
        interfaceIndex: Int,
        name: String,
        regtype: String,
        domain: String,
    ) {
        if (closed.get()) return
        lateinit var callback: DnsSdResolveReply
        val ref = PointerByReference()
        callback = DnsSdResolveReply {
            _, _, returnedInterface, errorCode, _, hostTarget, port, txtLength, txtRecord, _ ->
            if (closed.get() || errorCode != DNS_SD_NO_ERROR || hostTarget == null || txtRecord == null) {
                return@DnsSdResolveReply
            }
            // Keeping the low 16 bits reads the length as unsigned; for example, a value of 0x8000
            // gives 32768 bytes.
            val data = txtRecord.getByteArray(0, txtLength and 0xffff)
            val txt = parseTxtRecord(data)
            resolveAddresses(
                token = token,
                interfaceIndex = returnedInterface.takeIf { it != 0 } ?: interfaceIndex,
                displayName = name,
                hostTarget = hostTarget,
                port = networkPortToHost(port),
                peerId = txt[PEER_ID_PROPERTY],
                profileName = txt["person"],
                deviceName = txt["device"],
            )
        }
        val error = api.DNSServiceResolve(ref, 0, interfaceIndex, name, regtype, domain, callback, null)
        // If the resolve call fails or gives no ref, nothing is reported for this instance.
        if (error == DNS_SD_NO_ERROR && ref.value != null) processOne(ref.value, callback)
    }

    private fun resolveAddresses(
        token: String,
        interfaceIndex: Int,
        displayName: String,
        hostTarget: String,
        port: Int,
        peerId: String?,
        profileName: String?,
        deviceName: String?,
    ) {
        if (closed.get()) return
        // Shared across replies; addIfAbsent drops an address already reported in an earlier
        // reply.
        val addresses = CopyOnWriteArrayList<InetAddress>()
        // A plain var is enough because the callback runs inside DNSServiceProcessResult on the
        // same thread that later calls the finished lambda.
        var done = false
        lateinit var callback: DnsSdAddressReply
        val ref = PointerByReference()
        callback = DnsSdAddressReply {
            _, flags, returnedInterface, errorCode, _, address, _, _ ->
            if (closed.get()) return@DnsSdAddressReply
            if (errorCode == DNS_SD_NO_ERROR && flags and DNS_SERVICE_FLAGS_ADD != 0 && address != null) {
                parseSocketAddress(address, returnedInterface.takeIf { it != 0 } ?: interfaceIndex)
                    ?.let(addresses::addIfAbsent)
            }
            if (errorCode != DNS_SD_NO_ERROR || flags and DNS_SERVICE_FLAGS_MORE_COMING == 0) {
                // A dual-stack host may answer IPv4 and IPv6 in separate replies, so the lookup
                // goes on, reporting the peer again, until both families or an error arrived.
                done = errorCode != DNS_SD_NO_ERROR || addresses.any { it is Inet6Address } && addresses.any { it !is Inet6Address }
                // Runs at the end of each batch of replies, so the same peer may be reported
                // several times with a growing address list.
                onPeer(
                    token,
                    DesktopLanDiscovery.parseResolvedPeer(
                        displayName,
                        peerId,
                        addresses.toList(),
                        port,
                        profileName,
                        deviceName,
                    ),
                )
            }
        }
        val error = api.DNSServiceGetAddrInfo(
            ref,
            0,
            interfaceIndex,
            DNS_SERVICE_PROTOCOL_IPV4 or DNS_SERVICE_PROTOCOL_IPV6,
            hostTarget,
            callback,
            null,
        )
        // Keeps processing until both address families or an error have arrived, or until the
        // resolve timeout passes.
        if (error == DNS_SD_NO_ERROR && ref.value != null) processOne(ref.value, callback) { done }
    }

    /**
     * With the default finished, the loop stops after the first processed round, which is enough
     * for a single resolve reply.
     */
    private fun processOne(ref: Pointer, callback: Callback, finished: () -> Boolean = { true }) {
        operationRefs += ref
        thread(
            name = "renbero-native-bonjour-resolve",
            isDaemon = true,
        ) {
            try {
                // Each operation gets RESOLVE_TIMEOUT_SECONDS (5 s) from the start of its thread.
                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(RESOLVE_TIMEOUT_SECONDS)
                while (!closed.get() && System.nanoTime() < deadline) {
                    when (waitForResult(ref, POLL_INTERVAL_MILLIS)) {
                        ResultAvailability.READY -> {
                            // Result rounds are processed until the operation is finished, then
                            // the ref is freed.
                            api.DNSServiceProcessResult(ref)
                            if (finished()) break
                        }
                        ResultAvailability.TIMEOUT -> Unit
                        ResultAvailability.FAILED -> break
                    }
                }
                // Keeps the native callback reachable until processing has finished.
                callback.hashCode()
            } finally {
                // If another call has already removed the ref from the set, this thread does not
                // free it again.
                if (operationRefs.remove(ref)) runCatching { api.DNSServiceRefDeallocate(ref) }
            }
        }
    }

    /**
     * Builds one struct pollfd in 8 bytes: the int fd at offset 0, the requested events at offset
     * 4 and the returned events at offset 6.
     */
    private fun waitForResult(ref: Pointer, timeoutMillis: Int): ResultAvailability {
        val fd = api.DNSServiceRefSockFD(ref)
        if (fd < 0) return ResultAvailability.FAILED
        val descriptors = Memory(POLL_FD_BYTES.toLong()).apply {
            clear()
            setInt(0, fd)
            setShort(4, POLLIN.toShort())
        }
        val ready = runCatching { system.poll(descriptors, 1, timeoutMillis) }.getOrDefault(-1)
        return when {
            ready < 0 -> ResultAvailability.FAILED
            ready == 0 -> ResultAvailability.TIMEOUT
            // If poll returns with no POLLIN bit set, only other event bits were raised, and that
            // counts as a failure.
            descriptors.getShort(6).toInt() and POLLIN != 0 -> ResultAvailability.READY
            else -> ResultAvailability.FAILED
        }
    }

    /**
     * Only the first call does anything. Refs are not freed here; each polling thread sees the
     * flag within one poll interval and frees its own ref.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        isStarted = false
    }

    private enum class ResultAvailability { READY, TIMEOUT, FAILED }

    internal companion object {
        fun createIfSupported(
            onPeer: (String, DesktopLanPeer?) -> Unit,
            onPeerRemoved: (String, String?) -> Unit,
        ): MacOsNativeBonjourDiscovery? {
            // Returns null on other operating systems before any native library is loaded.
            if (!System.getProperty("os.name").startsWith("Mac", ignoreCase = true)) return null
            // Tries the "dns_sd" library first, then "System". If neither loads, the result is
            // null.
            val api = runCatching { Native.load("dns_sd", DnsSdApi::class.java) }
                .getOrElse { runCatching { Native.load("System", DnsSdApi::class.java) }.getOrNull() } ?: return null
            val system = runCatching { Native.load("System", NativeSystemApi::class.java) }
                .getOrNull() ?: return null
            return MacOsNativeBonjourDiscovery(api, system, onPeer, onPeerRemoved)
        }

        private const val PEER_ID_PROPERTY = "id"
        private const val DNS_SD_NO_ERROR = 0
        private const val DNS_SD_INTERNAL_ERROR = -65537
        private const val DNS_SERVICE_FLAGS_MORE_COMING = 0x1
        private const val DNS_SERVICE_FLAGS_ADD = 0x2
        private const val DNS_SERVICE_PROTOCOL_IPV4 = 0x1
        private const val DNS_SERVICE_PROTOCOL_IPV6 = 0x2
        private const val AF_INET = 2
        private const val AF_INET6_MACOS = 30
        private const val POLLIN = 0x1
        private const val POLL_FD_BYTES = 8
        private const val POLL_INTERVAL_MILLIS = 250
        private const val RESOLVE_TIMEOUT_SECONDS = 5L

        /**
         * Example: interface 4, domain "local.", type "_renbero._tcp.", name "Desk" gives
         * "native:4:local.:_renbero._tcp.:Desk".
         */
        internal fun serviceToken(
            interfaceIndex: Int,
            name: String,
            regtype: String,
            domain: String,
        ): String = "native:$interfaceIndex:$domain:$regtype:$name"

        // The port arrives in network byte order.
        internal fun networkPortToHost(port: Short): Int = java.lang.Short.reverseBytes(port).toUShort().toInt()

        /**
         * Reads length-prefixed entries. For example, the bytes 4,'i','d','=','7' give "id" mapped
         * to "7". Zero-length entries are skipped, and a length running past the end returns an
         * empty map. Keys are lowercased, the first occurrence of a key wins, and entries with no
         * '=' or with '=' at the start are dropped.
         */
        internal fun parseTxtRecord(record: ByteArray): Map<String, String> = buildMap {
            var index = 0
            while (index < record.size) {
                val length = record[index].toInt() and 0xff
                index++
                if (length == 0) continue
                if (index + length > record.size) return emptyMap()
                val entry = record.decodeToString(index, index + length)
                index += length
                val separator = entry.indexOf('=')
                if (separator > 0) putIfAbsent(entry.substring(0, separator).lowercase(), entry.substring(separator + 1))
            }
        }

        /**
         * Reads a macOS sockaddr: the family is in byte 1. The IPv4 address follows the port at
         * offset 4, and the IPv6 address follows the port and flow info at offset 8, with the
         * interface index used as its scope.
         */
        internal fun parseSocketAddress(address: Pointer, interfaceIndex: Int): InetAddress? =
            when (address.getByte(1).toInt() and 0xff) {
                AF_INET -> InetAddress.getByAddress(address.getByteArray(4, 4))
                AF_INET6_MACOS -> Inet6Address.getByAddress(null, address.getByteArray(8, 16), interfaceIndex)
                else -> null
            }
    }
}
