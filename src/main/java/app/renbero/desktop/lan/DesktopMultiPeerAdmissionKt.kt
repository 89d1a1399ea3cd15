package app.renbero.desktop.lan

/**
 * Lowercases so case variants compare equal; throws IllegalArgumentException unless exactly length
 * hex digits.
 */
internal fun normalizedHex(hex: String, length: Int, label: String): String {
    val normalized = hex.lowercase()
    require(
        normalized.length == length &&
            normalized.all { it in '0'..'9' || it in 'a'..'f' },
    ) { "$label has invalid encoding" }
    return normalized
}
