/*
 * Declares the secret store contract and the helpers its implementations share. These check the
 * name and size, decode a stored Base64 secret with a length check, and draw fresh random secrets.
 */
package app.renbero.desktop.file

import java.security.SecureRandom
import java.util.Base64

/** Keeps named secrets in the operating system's protected store. */
interface DesktopSecretStore {
    /** Returns the secret stored under [name], creating and storing [size] random bytes first. */
    fun loadOrCreate(name: String, size: Int): ByteArray
}

/**
 * Names are lowercase letters, digits and hyphens, so they are safe as keychain attributes and
 * file names; secrets are 16 to 64 bytes.
 */
internal fun requireSafeSecretRequest(name: String, size: Int) {
    // Example: courier-bag-v1 passes, while an uppercase letter, a dot or a 65-character name
    // throws.
    require(name.length in 1..64 && name.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }) {
        "invalid secret name"
    }
    require(size in 16..64) { "invalid secret size" }
}

/** Decodes the Base64 text a store returned; a secret of another length is refused. */
internal fun decodeSecret(encoded: String, size: Int): ByteArray {
    // Surrounding whitespace such as a trailing newline is ignored, and invalid Base64 makes the
    // decoder throw.
    val decoded = Base64.getDecoder().decode(encoded.trim())
    require(decoded.size == size) { "stored ChatOffline secret has the wrong length" }
    return decoded
}

internal fun randomSecret(size: Int): ByteArray = ByteArray(size).also(SecureRandom()::nextBytes)
