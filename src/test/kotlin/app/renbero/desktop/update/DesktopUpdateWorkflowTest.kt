/*
 * Runs the whole update workflow against a loopback HTTPS server. A manifest is fetched and its
 * Ed25519 signature is checked against the configured key. The package is downloaded and
 * hash-checked, its Authenticode signer is checked through a probe whose PowerShell runner is
 * replaced by a lambda, and then it is handed to the opener. The same workflow must then refuse a
 * manifest signed by another key and a package with one changed byte. The server sends whatever
 * files holds under the request path, so replacing an entry changes what the next fetch gets.
 */
package app.renbero.desktop.update

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.jupiter.api.io.TempDir

class DesktopUpdateWorkflowTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Concurrent because the server's handler thread reads entries while the test thread replaces
     * them.
     */
    private val files = ConcurrentHashMap<String, ByteArray>()

    @Test
    fun `signed manifest and exact package pass over HTTPS, forged ones are refused`() {
        val tls = selfSignedTls()
        // Port 0 lets the system pick a free port on the loopback address; base reads it back at
        // 410.
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            // An unknown path gets 404 with a length of -1, meaning no body.
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        // setDefault is JVM-wide, so the previous context is saved and restored in finally;
        // otherwise later tests would trust only this certificate.
        val previous = SSLContext.getDefault()
        // The transport's HttpClient takes the default SSLContext, which here trusts the test's certificate.
        SSLContext.setDefault(tls)
        try {
            val base = "https://127.0.0.1:${server.address.port}"
            val key = Ed25519PrivateKeyParameters(SecureRandom())
            val configuration = DesktopReleaseConfiguration.from(
                mapOf(
                    "product.version" to "1.0.0", "build.number" to "1", "update.channel" to "stable",
                    "update.key.id" to "test-key", "update.public.key.hex" to key.generatePublicKey().encoded.hex(),
                    "update.manifest.url" to "$base/manifest.json", "mac.team.id" to "", "windows.cert.sha256" to SIGNER,
                ),
                osName = "Windows 11",
                osArch = "amd64",
            )
            val verifier = configuration.verifier()
            val transport = JdkDesktopUpdateTransport()
            val fetcher = DesktopUpdateManifestFetcher(verifier, transport)
            val downloader = DesktopUpdateDownloader(verifier, transport)
            // Stands in for PowerShell's Authenticode report on this non-Windows test machine.
            val commands = mutableListOf<List<String>>()
            // The runner records each command for 450 and always answers exit code 0 with a Valid
            // status and SIGNER as the certificate hash.
            val probe = WindowsPackageSignatureProbe(runner = { command, _ ->
                commands += command
                DesktopCommandResult(0, """{"status":"Valid","sha256":"$SIGNER"}""", false, false)
            })
            val opened = mutableListOf<Path>()
            val workflow = DesktopUpdateWorkflow.testInstance(
                configuration = configuration,
                fetch = { fetcher.fetch(checkNotNull(configuration.manifestUrl)) },
                download = { downloader.download(it, dir.resolve("user's staging")) },
                authenticate = DesktopPackageAuthenticityVerifier(verifier, probe)::verify,
                opener = { opened.add(it) },
            )
            val pkg = ByteArray(100_000) { (it * 31).toByte() }
            files["/manifest.json"] = manifest(base, pkg, key)
            files["/ChatOffline-1.1.0.msi"] = pkg

            assertTrue(workflow.check())
            assertEquals(DesktopUpdateStage.AVAILABLE, workflow.snapshot.stage)
            assertEquals("1.1.0", workflow.snapshot.version)
            assertTrue(workflow.downloadAndVerify(), workflow.snapshot.message)
            val installer = checkNotNull(workflow.snapshot.installerPath)
            assertContentEquals(pkg, Files.readAllBytes(installer))
            // PowerShell joins what follows -Command into one script; the path, with its space and quote, ends it as one literal.
            assertTrue(commands.single().last().endsWith(" '${installer.toString().replace("'", "''")}'"))
            assertTrue(workflow.openVerifiedInstaller())
            assertEquals(listOf(installer), opened)
            assertEquals(DesktopUpdateStage.OPENED, workflow.snapshot.stage)

            // Same payload, but signed by a fresh key that the configuration does not know.
            files["/manifest.json"] = manifest(base, pkg, Ed25519PrivateKeyParameters(SecureRandom()))
            assertFalse(workflow.check())
            assertEquals(DesktopUpdateStage.FAILED, workflow.snapshot.stage)
            assertContains(workflow.snapshot.message, "signature is invalid")

            files["/manifest.json"] = manifest(base, pkg, key)
            // The manifest is valid again, so check succeeds; only the download's hash check
            // fails, and the opener is not called a second time.
            files["/ChatOffline-1.1.0.msi"] = pkg.copyOf().also { it[500] = (it[500] + 1).toByte() }
            assertTrue(workflow.check())
            assertFalse(workflow.downloadAndVerify())
            assertContains(workflow.snapshot.message, "SHA-256 does not match")
            assertFalse(workflow.openVerifiedInstaller())
            assertEquals(1, opened.size)
        } finally {
            SSLContext.setDefault(previous)
            server.stop(0)
        }
    }

    /**
     * issuedAt is 60 s in the past and expiresAt an hour ahead, so the manifest is current. Its
     * one artifact gives the package's size and lowercase SHA-256, and the envelope carries the
     * payload in Base64 with a hex signature over the raw payload bytes.
     */
    private fun manifest(base: String, pkg: ByteArray, key: Ed25519PrivateKeyParameters): ByteArray {
        val now = Instant.now().epochSecond
        val payload = (
            """{"channel":"stable","version":"1.1.0","build":2,"sourceCommit":"${"a".repeat(40)}",""" +
                """"issuedAt":${now - 60},"expiresAt":${now + 3600},"artifacts":[{"platform":"windows",""" +
                """"architecture":"x86_64","format":"msi","fileName":"ChatOffline-1.1.0.msi",""" +
                """"url":"$base/ChatOffline-1.1.0.msi","bytes":${pkg.size},""" +
                """"sha256":"${MessageDigest.getInstance("SHA-256").digest(pkg).hex()}"}]}"""
            ).encodeToByteArray()
        val signature = Ed25519Signer().run {
            init(true, key)
            update(payload, 0, payload.size)
            generateSignature()
        }
        val encoded = Base64.getEncoder().encodeToString(payload)
        // keyId must match update.key.id, which is set to "test-key" at 415.
        return """{"keyId":"test-key","payload":"$encoded","signature":"${signature.hex()}"}""".encodeToByteArray()
    }

    /** A TLS context whose only key and only trusted certificate is a fresh self-signed one for 127.0.0.1. */
    private fun selfSignedTls(): SSLContext {
        val store = dir.resolve("tls.p12")
        val password = "changeit"
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12",
            "-storepass", password, "-alias", "tls", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readAllBytes().decodeToString()
        // keytool's combined output becomes the failure message if it exits non-zero.
        assertEquals(0, process.waitFor(), output)
        val keys = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(store).use { load(it, password.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password.toCharArray()) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keys) }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, SecureRandom()) }
    }

    /**
     * Lowercase, two hex digits per byte; Java's formatter treats a negative Byte as unsigned, so
     * -1 gives ff.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private companion object {
        /**
         * 64 uppercase hex digits, the form DesktopReleaseConfiguration requires for
         * windows.cert.sha256.
         */
        const val SIGNER = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF"
    }
}
