package app.renbero.desktop.circle

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories

/**
 * The size is checked before anything is written, so oversized input leaves the stream untouched.
 */
private fun DataOutputStream.writeBounded(bytes:ByteArray,maximum:Int){require(bytes.size in 0..maximum);writeInt(bytes.size);write(bytes)}
/**
 * Rejects negative or oversized lengths before allocating, and a truncated stream fails the final
 * check.
 */
private fun DataInputStream.readBounded(maximum:Int):ByteArray{val size=readInt();require(size in 0..maximum);return readNBytes(size).also{require(it.size==size)}}
private fun ByteArray.toHex():String=joinToString(""){"%02x".format(it)}
private fun String.hexBytesExact(bytes:Int):ByteArray{require(length==bytes*2&&all{it in "0123456789abcdef"});return chunked(2).map{it.toInt(16).toByte()}.toByteArray()}
/**
 * Renames a sibling temp file over the target, non-atomically where unsupported, and finally
 * deletes leftovers.
 */
private fun atomicWrite(target:Path,bytes:ByteArray){target.parent.createDirectories();val temporary=target.resolveSibling(".${target.fileName}.tmp");Files.write(temporary,bytes);try{Files.move(temporary,target,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING)}catch(e:AtomicMoveNotSupportedException){Files.move(temporary,target,StandardCopyOption.REPLACE_EXISTING)}finally{Files.deleteIfExists(temporary)}}
