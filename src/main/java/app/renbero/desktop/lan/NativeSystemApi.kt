/*
 * Gives JNA access to the C poll call used to wait on DNS-SD sockets.
 */
package app.renbero.desktop.lan

import com.sun.jna.Library
import com.sun.jna.Pointer

internal interface NativeSystemApi : Library {
    fun poll(fileDescriptors: Pointer, count: Int, timeoutMillis: Int): Int
}
