/*
 * Immutable trust-consent counters for requests, acceptances, acks, grants and rejections, all
 * defaulting to zero.
 */
package app.renbero.desktop.field

public data class DesktopFieldTrustConsentSnapshot(
    val requestsReceived: Int = 0,
    val acceptancesQueued: Int = 0,
    val acksReceived: Int = 0,
    val grantsQueued: Int = 0,
    val rejectedMessages: Int = 0,
)
