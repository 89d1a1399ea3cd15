package app.renbero.desktop.lan

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * The calls of the macOS DNS-SD C API (dns_sd.h) that [MacOsNativeBonjourDiscovery] makes. Each
 * returns a DNSServiceErrorType, 0 on success; the replies arrive through the callbacks below while
 * DNSServiceProcessResult runs.
 */
internal interface DnsSdApi : Library {
    fun DNSServiceBrowse(
        sdRef: PointerByReference,
        flags: Int,
        interfaceIndex: Int,
        regtype: String,
        domain: String?,
        callBack: DnsSdBrowseReply,
        context: Pointer?,
    ): Int

    fun DNSServiceResolve(
        sdRef: PointerByReference,
        flags: Int,
        interfaceIndex: Int,
        name: String,
        regtype: String,
        domain: String,
        callBack: DnsSdResolveReply,
        context: Pointer?,
    ): Int

    fun DNSServiceGetAddrInfo(
        sdRef: PointerByReference,
        flags: Int,
        interfaceIndex: Int,
        protocol: Int,
        hostname: String,
        callBack: DnsSdAddressReply,
        context: Pointer?,
    ): Int

    /** The socket to poll before DNSServiceProcessResult, or -1. */
    fun DNSServiceRefSockFD(sdRef: Pointer): Int

    fun DNSServiceProcessResult(sdRef: Pointer): Int

    fun DNSServiceRefDeallocate(sdRef: Pointer)
}

/** DNSServiceBrowseReply: one service appeared (flags has kDNSServiceFlagsAdd) or went away. */
internal fun interface DnsSdBrowseReply : Callback {
    fun invoke(
        sdRef: Pointer?,
        flags: Int,
        interfaceIndex: Int,
        errorCode: Int,
        serviceName: String?,
        regtype: String?,
        replyDomain: String?,
        context: Pointer?,
    )
}

/**
 * DNSServiceResolveReply. The port is in network byte order; the TXT length is a uint16_t, read as
 * an int whose upper bits the caller masks off.
 */
internal fun interface DnsSdResolveReply : Callback {
    fun invoke(
        sdRef: Pointer?,
        flags: Int,
        interfaceIndex: Int,
        errorCode: Int,
        fullName: String?,
        hostTarget: String?,
        port: Short,
        txtLength: Int,
        txtRecord: Pointer?,
        context: Pointer?,
    )
}

/** DNSServiceGetAddrInfoReply: address points at a struct sockaddr. */
internal fun interface DnsSdAddressReply : Callback {
    fun invoke(
        sdRef: Pointer?,
        flags: Int,
        interfaceIndex: Int,
        errorCode: Int,
        hostname: String?,
        address: Pointer?,
        ttl: Int,
        context: Pointer?,
    )
}
