/*
 * Advertises this device as a DNS-SD service through one JmDNS instance per chosen LAN address,
 * and listens on each instance for the same service type. Resolved announcements are parsed into
 * DesktopLanPeer values and reported through onPeer. Each announcement is tracked by a token, and
 * a peer is reported to onPeerRemoved only when its last token is gone. An optional native Bonjour
 * source, if it starts, feeds the same record and remove paths. start must run on a fresh or
 * closed instance, and close tears everything down so start can run again.
 */
package app.renbero.desktop.lan

import java.io.Closeable
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener

internal class DesktopLanDiscovery(
    private val identity: DesktopLanIdentity,
    private val displayName: String,
    private val profileName: String = displayName,
    private val deviceName: String = "Desktop",
    private val port: Int,
    private val onPeer: (DesktopLanPeer) -> Unit,
    private val onPeerRemoved: (String) -> Unit = {},
    private val bindAddresses: List<InetAddress> = eligibleLanAddresses(),
) : Closeable {
    // Keeps the registered ServiceInfo with its JmDNS instance so that close unregisters exactly
    // what each instance advertised.
    private data class Binding(val dns: JmDNS, val advertised: ServiceInfo)

    private val bindings = mutableListOf<Binding>()
    // Token to peer id. The reverse map below holds every token a peer is currently seen under,
    // because one peer can appear through several bindings or through the native source.
    private val peerByServiceToken = ConcurrentHashMap<String, String>()
    private val serviceTokensByPeer = ConcurrentHashMap<String, MutableSet<String>>()
    private var nativeBonjour: MacOsNativeBonjourDiscovery? = null
    private val listener = object : ServiceListener {
        override fun serviceAdded(event: ServiceEvent) {
            // Ask JmDNS to resolve the service; the details arrive through serviceResolved.
            event.dns.requestServiceInfo(event.type, event.name, true)
        }

        // The TXT peer id is used only when the token was never recorded; in that case the peer's
        // token set does not hold the token, so nothing is removed.
        override fun serviceRemoved(event: ServiceEvent) {
            removeService(serviceToken(event), event.info?.propertyString(PEER_ID_PROPERTY))
        }

        override fun serviceResolved(event: ServiceEvent) {
            recordService(serviceToken(event), parse(event.info))
        }
    }

    // The JmDNS identity hash makes the same service name seen on two bindings produce two
    // distinct tokens.
    private fun serviceToken(event: ServiceEvent): String =
        "${System.identityHashCode(event.dns)}:${event.type}:${event.name}"

    // Null candidates and this device's own echoed advertisement are dropped. If a token now names
    // a different peer, the old peer loses that token first, and may be reported removed before
    // onPeer fires for the new one. onPeer fires again on every repeated resolve.
    private fun recordService(token: String, candidate: DesktopLanPeer?) {
        candidate ?: return
        if (candidate.peerIdHex == identity.peerId.toHex()) return
        val previous = peerByServiceToken.put(token, candidate.peerIdHex)
        if (previous != null && previous != candidate.peerIdHex) {
            removeServiceToken(previous, token)
        }
        serviceTokensByPeer.computeIfAbsent(candidate.peerIdHex) { ConcurrentHashMap.newKeySet() }
            .add(token)
        onPeer(candidate)
    }

    private fun removeService(token: String, fallbackPeerId: String? = null) {
        val peerId = peerByServiceToken.remove(token) ?: fallbackPeerId ?: return
        removeServiceToken(peerId, token)
    }

    // remove(peerId, tokens) is atomic, so among callers racing on an emptied set only one
    // succeeds and fires onPeerRemoved.
    private fun removeServiceToken(peerId: String, token: String) {
        val tokens = serviceTokensByPeer[peerId] ?: return
        tokens.remove(token)
        if (tokens.isEmpty() && serviceTokensByPeer.remove(peerId, tokens)) {
            onPeerRemoved(peerId)
        }
    }

    @Synchronized
    fun start() {
        // Throws IllegalStateException if already started; close clears bindings, so a closed
        // instance can start again.
        check(bindings.isEmpty())
        var lastFailure: Throwable? = null
        // Duplicate host addresses bind once, and an empty list falls back to loopback. The index
        // keeps JmDNS host names distinct, for example renbero-0123abcd-0 and renbero-0123abcd-1.
        for ((index, bindAddress) in bindAddresses.distinctBy { it.hostAddress }
            .ifEmpty { listOf(InetAddress.getLoopbackAddress()) }.withIndex()) {
            var dns: JmDNS? = null
            try {
                dns = JmDNS.create(bindAddress, "renbero-${identity.peerId.toHex().take(8)}-$index")
                val instanceName = safeInstanceName(displayName, identity.peerId.toHex())
                val service = ServiceInfo.create(
                    SERVICE_TYPE,
                    instanceName,
                    port,
                    0,
                    0,
                    mapOf(
                        PEER_ID_PROPERTY to identity.peerId.toHex(),
                        "v" to "2",
                        "cap" to "file-v1,chat-v1,circle-v1,noise-xx,sas-confirm-v1",
                        "person" to safeTxtLabel(profileName),
                        "device" to safeTxtLabel(deviceName),
                    ),
                )
                dns.addServiceListener(SERVICE_TYPE, listener)
                dns.registerService(service)
                bindings += Binding(dns, service)
            } catch (error: Throwable) {
                lastFailure = error
                runCatching { dns?.removeServiceListener(SERVICE_TYPE, listener) }
                runCatching { dns?.close() }
            }
        }
        // start fails only when no address at all could be bound.
        check(bindings.isNotEmpty()) {
            "DNS-SD could not bind an eligible LAN interface: ${lastFailure?.message}"
        }
        // Native discovery is optional. It is null when unsupported, closed if its start throws,
        // and kept only if it reports isStarted, so its failure never fails start.
        nativeBonjour =
            MacOsNativeBonjourDiscovery.createIfSupported(::recordService, ::removeService)
                ?.also { native ->
                    runCatching { native.start() }
                        .onFailure { runCatching { native.close() } }
                }
                ?.takeIf { it.isStarted }
    }

    // Native discovery stops first, then bindings in reverse creation order. Each step runs in
    // runCatching so one failing teardown does not skip the rest. The maps are cleared without
    // calling onPeerRemoved.
    @Synchronized
    override fun close() {
        val nativeDiscovery = nativeBonjour
        nativeBonjour = null
        runCatching { nativeDiscovery?.close() }
        val active = bindings.toList()
        bindings.clear()
        for (binding in active.asReversed()) {
            runCatching { binding.dns.unregisterService(binding.advertised) }
            runCatching { binding.dns.removeServiceListener(SERVICE_TYPE, listener) }
            runCatching { binding.dns.close() }
        }
        peerByServiceToken.clear()
        serviceTokensByPeer.clear()
    }

    companion object {
        const val SERVICE_TYPE = "_renbero._tcp.local."
        private const val PEER_ID_PROPERTY = "id"

        /**
         * Addresses passed in override those in the ServiceInfo, where IPv4 addresses are listed
         * before IPv6 ones.
         */
        internal fun parse(info: ServiceInfo?, resolvedAddresses: List<InetAddress>? = null): DesktopLanPeer? {
            info ?: return null
            return parseResolvedPeer(
                displayName = info.name,
                peerId = info.propertyString(PEER_ID_PROPERTY),
                addresses = resolvedAddresses ?: (info.inet4Addresses.asList() + info.inet6Addresses.asList()),
                port = info.port,
                profileName = info.propertyString("person"),
                deviceName = info.propertyString("device"),
            )
        }

        internal fun parseResolvedPeer(
            displayName: String,
            peerId: String?,
            addresses: List<InetAddress>,
            port: Int,
            profileName: String? = null,
            deviceName: String? = null,
        ): DesktopLanPeer? {
            peerId ?: return null
            val normalizedPeerId = peerId.lowercase()
            // The peer id must be exactly 16 hex digits after lowercasing; for example
            // ABCDEF0123456789 is accepted as abcdef0123456789.
            if (!normalizedPeerId.matches(Regex("[0-9a-f]{16}"))) return null
            if (port !in 1..65_535) return null
            val bounded = addresses.distinct()
            if (bounded.isEmpty()) return null
            // The display name is cut to 63 characters, the DNS label limit.
            return DesktopLanPeer(
                peerIdHex = normalizedPeerId,
                displayName = displayName.take(63),
                addresses = bounded,
                port = port,
                profileName = profileName.safeReceivedLabel(),
                deviceName = deviceName.safeReceivedLabel(),
            )
        }

        /**
         * Dots are removed because they would split the DNS name. With a 40-character cap plus a
         * hyphen and 8 hex digits, the result is at most 49 characters; for example Alice's Mac
         * becomes Alice's Mac-0123abcd.
         */
        internal fun safeInstanceName(raw: String, peerIdHex: String): String {
            val cleaned = raw.filter { it.code >= 32 && it != '.' }.trim().take(40)
                .ifBlank { "ChatOffline" }
            return "$cleaned-${peerIdHex.take(8)}"
        }

        /**
         * Removes control characters and DEL and caps the label at 32 characters; a blank result
         * is sent as "-".
         */
        private fun safeTxtLabel(raw: String): String =
            raw.filter { it.code >= 32 && it.code != 127 }.trim().take(32).ifBlank { "-" }

        /**
         * Mirrors safeTxtLabel on receipt, turning an empty label or the "-" placeholder into
         * null.
         */
        private fun String?.safeReceivedLabel(): String? =
            this?.filter { it.code >= 32 && it.code != 127 }?.trim()?.take(32)
                ?.takeIf { it.isNotEmpty() && it != "-" }

        /**
         * Picks one bind address for each interface that is up, not loopback and multicast-capable;
         * the system property renbero.lan.bindAddress names the one address to use instead.
         */
        internal fun eligibleLanAddresses(): List<InetAddress> =
            System.getProperty("renbero.lan.bindAddress")?.let { listOf(InetAddress.getByName(it)) } ?: runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
                .getOrDefault(emptyList())
                .asSequence()
                .filter { runCatching { it.isUp && !it.isLoopback && it.supportsMulticast() }.getOrDefault(false) }
                .map { it.name to Collections.list(it.inetAddresses) }
                .toList()
                .let(::selectBindAddresses)

        internal fun selectBindAddresses(candidates: List<Pair<String, List<InetAddress>>>): List<InetAddress> =
            candidates
                .mapNotNull { (interfaceName, rawAddresses) ->
                    if (interfaceName.isExcludedInterface()) return@mapNotNull null
                    val eligible = rawAddresses
                        .filterNot { it.isAnyLocalAddress || it.isLoopbackAddress || it.isMulticastAddress }
                    val ipv4 = eligible.filterIsInstance<Inet4Address>()
                    val ipv6 = eligible.filterIsInstance<Inet6Address>()
                    ipv4.firstOrNull { !it.isLinkLocalAddress }
                        ?: ipv4.firstOrNull { it.isLinkLocalAddress }
                        ?: ipv6.firstOrNull { !it.isLinkLocalAddress }
                        ?: ipv6.firstOrNull { it.isLinkLocalAddress }
                }
                .distinctBy { it.hostAddress }

        /**
         * Matched by name alone, whatever the interface flags say; "lo" must match exactly, so lo1
         * passes but lo0 and its suffixes do not.
         */
        private fun String.isExcludedInterface(): Boolean {
            val lower = lowercase()
            return lower == "lo" ||
                lower.startsWith("lo0") ||
                lower.startsWith("utun") ||
                lower.startsWith("awdl") ||
                lower.startsWith("llw") ||
                lower.startsWith("bridge") ||
                lower.startsWith("vmnet") ||
                lower.startsWith("vbox") ||
                lower.startsWith("docker")
        }

        /**
         * This is the system-property address when that property is set, otherwise the first
         * selected address, otherwise loopback.
         */
        internal fun primaryLanAddress(): InetAddress =
            eligibleLanAddresses().firstOrNull() ?: InetAddress.getLoopbackAddress()
    }
}

/**
 * Any exception while reading the property becomes null, so malformed TXT data is treated as
 * missing.
 */
private fun ServiceInfo.propertyString(name: String): String? =
    runCatching { getPropertyString(name) }.getOrNull()

/**
 * Formats each byte as two lowercase hex digits, with negative bytes read as unsigned, so -1 gives
 * ff.
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
