/*
 * Checks the byte layout of a received announce payload for versions 2 through 5 and extracts only
 * its Noise static key and signing key. decode works out fixed offsets from the nick length, then
 * applies a per-version rule to the tail. The private helpers validate the optional capability and
 * device-name extensions, and both must end exactly at the array end.
 */
package app.renbero.desktop.ble

internal data class DesktopBleAnnounceIdentity(
    val noiseStatic: ByteArray,
    val signingPublic: ByteArray
) {
    companion object {
        private const val DELEGATED_CERTIFICATE_BYTES = 199

        // Layout: version, nick length, nick, noise static key (32), signing key (32), version-specific tail.
        fun decode(raw: ByteArray): DesktopBleAnnounceIdentity? {
            // Infix and binds tighter than !in, so the unsigned version byte is what gets
            // range-checked.
            if (raw.size < 2 || raw[0].toInt() and 0xFF !in 2..5) return null
            val version = raw[0].toInt() and 0xFF
            val nickLength = raw[1].toInt() and 0xFF
            if (nickLength > 32) return null
            val noiseStart = 2 + nickLength
            val signingStart = noiseStart + 32
            val extensionsStart = signingStart + 32
            if (raw.size < extensionsStart) return null
            val valid = when (version) {
                2 -> validV2Extensions(raw, extensionsStart)
                // With a 5-byte nick the keys end at 71, so a version 3 payload must be exactly 71
                // + 32 + 199 = 302 bytes and a version 4 payload exactly 322.
                3 -> raw.size == extensionsStart + 32 + DELEGATED_CERTIFICATE_BYTES
                4 -> raw.size == extensionsStart + 20 + 32 + DELEGATED_CERTIFICATE_BYTES
                5 -> validDeviceExtension(
                    raw,
                    extensionsStart + 20 + 32 + DELEGATED_CERTIFICATE_BYTES
                )
                else -> false
            }
            if (!valid) return null
            return DesktopBleAnnounceIdentity(
                noiseStatic = raw.copyOfRange(noiseStart, signingStart),
                signingPublic = raw.copyOfRange(signingStart, extensionsStart)
            )
        }

        private fun validV2Extensions(raw: ByteArray, offset: Int): Boolean {
            if (raw.size == offset) return true
            var next = offset
            // The capability extension is a 2-byte tag plus 20 bytes, and it is accepted only
            // before the device name.
            if (raw.size >= next + 2 + 20 && raw.copyOfRange(next, next + 2).contentEquals(CAPABILITY_EXTENSION)) {
                next += 22
            }
            return next == raw.size || validDeviceExtension(raw, next)
        }

        private fun validDeviceExtension(raw: ByteArray, offset: Int): Boolean {
            if (raw.size < offset + 3 || !raw.copyOfRange(offset, offset + 2).contentEquals(DEVICE_NAME_EXTENSION)) {
                return false
            }
            // A zero length, or any bytes after the name, rejects the whole payload.
            val length = raw[offset + 2].toInt() and 0xFF
            return length in 1..32 && raw.size == offset + 3 + length
        }

        private val CAPABILITY_EXTENSION = byteArrayOf(0x43, 0x41)
        private val DEVICE_NAME_EXTENSION = byteArrayOf(0x44, 0x4E)
    }
}
