/*
 * Holds one key and a counter that encrypt and decrypt share, with each call using the counter and
 * then advancing it; with a null key, both calls return an unchanged copy.
 */
package app.renbero.desktop.lan

class DesktopNoiseCipher(key: ByteArray?) {
    private var key = key
    private var nonce = 0L

    fun encrypt(aad: ByteArray, clear: ByteArray): ByteArray {
        val activeKey = key ?: return clear.copyOf()
        // The all-ones nonce value is reserved and never used.
        check(nonce != -1L) { "Noise nonce exhausted" }
        return DesktopNoiseCrypto.encrypt(activeKey, nonce++, aad, clear)
    }

    fun decrypt(aad: ByteArray, sealed: ByteArray): ByteArray {
        val activeKey = key ?: return sealed.copyOf()
        check(nonce != -1L) { "Noise nonce exhausted" }
        return DesktopNoiseCrypto.decrypt(activeKey, nonce++, aad, sealed)
    }
    fun destroy() {
        // Zeroes the caller's key array in place, so every later call passes data through.
        key?.fill(0)
        key = null
    }

}
