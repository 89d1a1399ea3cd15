package app.renbero.shared.file

/** A run of chunk indexes: [startIndex] and the [count] chunks that follow it. */
data class ChunkRange(val startIndex: Int, val count: Int)
