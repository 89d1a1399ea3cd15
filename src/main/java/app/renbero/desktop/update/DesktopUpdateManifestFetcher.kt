package app.renbero.desktop.update

import java.io.IOException
import java.net.URI

/** Downloads the signed manifest over the update transport and hands it to the verifier. */
class DesktopUpdateManifestFetcher(
    private val verifier: DesktopUpdateVerifier,
    private val transport: DesktopUpdateTransport,
) {
    fun fetch(url: URI): VerifiedDesktopUpdate {
        val manifest = transport.open(url).use { response ->
            if (response.statusCode != 200) throw IOException("update server returned HTTP ${response.statusCode}")
            if ((response.contentLength ?: 0L) > MAX_MANIFEST_BYTES) throw IOException("update manifest is too large")
            // One byte past the limit is read so an oversized body without Content-Length is caught.
            response.body.readNBytes(MAX_MANIFEST_BYTES + 1)
        }
        if (manifest.size > MAX_MANIFEST_BYTES) throw IOException("update manifest is too large")
        return verifier.verify(manifest)
    }

    private companion object {
        const val MAX_MANIFEST_BYTES = 64 * 1024
    }
}
