/*
 * Opens HTTPS update downloads through one JDK HttpClient, built once with the connect timeout and
 * with redirects turned off. open first checks the URL, then sends a GET with a per-request
 * timeout. It returns the status, the declared Content-Length and a body wrapped in
 * IdleTimeoutInputStream, so each read is bounded by readIdleTimeout. The constructor checks all
 * three timeouts against an inclusive range of 1 second to 5 minutes. If building the result fails
 * after the body stream exists, the body is closed before the failure propagates.
 */
package app.renbero.desktop.update

import java.io.IOException
import java.io.InterruptedIOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

class JdkDesktopUpdateTransport(
    connectTimeout: Duration = Duration.ofSeconds(10),
    private val requestTimeout: Duration = Duration.ofSeconds(30),
    private val readIdleTimeout: Duration = Duration.ofSeconds(30),
) : DesktopUpdateTransport {
    init {
        // connectTimeout is not stored and is only used to build client. The range is inclusive,
        // so 1 s and 5 min pass and 500 ms is rejected.
        require(connectTimeout in MIN_TIMEOUT..MAX_TIMEOUT) { "update connect timeout is invalid" }
        require(requestTimeout in MIN_TIMEOUT..MAX_TIMEOUT) { "update request timeout is invalid" }
        require(readIdleTimeout in MIN_TIMEOUT..MAX_TIMEOUT) {
            "update read idle timeout is invalid"
        }
    }

    /**
     * With redirects turned off, a 3xx response comes back as a status code and is not followed,
     * so the URL checks in open cover the only host that is contacted.
     */
    private val client =
        HttpClient
            .newBuilder()
            .connectTimeout(connectTimeout)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()

    override fun open(url: URI): DesktopUpdateDownloadResponse {
        // The URL is rejected if it is not https, has no host, carries user info, or has any query
        // or fragment.
        require(
            url.scheme == "https" &&
                !url.host.isNullOrBlank() &&
                url.userInfo == null &&
                url.rawQuery == null &&
                url.fragment == null,
        ) { "update download URL must be credential-free HTTPS" }
        val request =
            HttpRequest
                .newBuilder(url)
                .timeout(requestTimeout)
                .header("Accept", "application/octet-stream")
                .GET()
                .build()
        val response =
            try {
                client.send(request, HttpResponse.BodyHandlers.ofInputStream())
            } catch (failure: InterruptedException) {
                // The interrupt flag is restored, and the interruption surfaces as an IOException
                // subtype.
                Thread.currentThread().interrupt()
                throw InterruptedIOException("update request interrupted").apply { initCause(failure) }
            }
        val body = response.body()
        return try {
            val declaredLength =
                runCatching {
                    response
                        .headers()
                        .firstValueAsLong("Content-Length")
                        .orElse(-1L)
                }.getOrElse { throw IOException("update response has invalid Content-Length", it) }
            DesktopUpdateDownloadResponse(
                statusCode = response.statusCode(),
                contentLength = declaredLength.takeIf { it >= 0L },
                body =
                    IdleTimeoutInputStream(
                        delegate = body,
                        timeout = readIdleTimeout,
                    ),
            )
        } catch (failure: Throwable) {
            // A failure while closing is added as suppressed, so the original failure stays the
            // one that is thrown.
            runCatching { body.close() }
                .onFailure { closeFailure -> failure.addSuppressed(closeFailure) }
            throw failure
        }
    }

    private companion object {
        val MIN_TIMEOUT: Duration = Duration.ofSeconds(1)
        val MAX_TIMEOUT: Duration = Duration.ofMinutes(5)
    }
}
