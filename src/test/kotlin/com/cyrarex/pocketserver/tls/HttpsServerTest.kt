/*
 * Starts a full PocketServer with HTTPS on and fetches the authority certificate over plain HTTP
 * from /ca.crt. It then builds a TLS client that trusts only that certificate and calls
 * /api/health over HTTPS. A second server started with the same config must report the same CA
 * fingerprint. The authority therefore survives a restart through what the first server stored.
 */
package com.cyrarex.pocketserver.tls

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyrarex.pocketserver.data.ServerConfig
import com.cyrarex.pocketserver.security.PinHasher
import com.cyrarex.pocketserver.server.PocketServer
import com.cyrarex.pocketserver.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
class HttpsServerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed at once so the
     * server can bind that port itself.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun clientTrustingServedCaCompletesHttpsRequestAndRestartKeepsCa() {
        AndroidKeyStoreStub.register()
        // The config carries only the salt and hash that PinHasher derives from the PIN.
        val pin = PinHasher.create("123456")
        val config = ServerConfig(
            rootPath = context.filesDir.resolve("share").apply { mkdirs() }.path,
            httpsEnabled = true, httpsPort = freePort(), httpPort = freePort(),
            pinSalt = pin.salt, pinHash = pin.hash,
        )
        val first = PocketServer(context, config)
        first.start()
        val ca = try {
            val pem = URL("http://127.0.0.1:${config.httpPort}/ca.crt").readBytes()
            val ca = CertificateFactory.getInstance("X.509").generateCertificate(pem.inputStream())
            // A key store holding just the fetched authority, so the handshake succeeds only if
            // the server's certificate chains to it.
            val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("ca", ca) }
            val tls = SSLContext.getInstance("TLS").apply {
                // Trust managers come from that store; no key managers are given, since the client
                // presents no certificate.
                init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers, null)
            }
            val https = URL("https://127.0.0.1:${config.httpsPort}/api/health").openConnection() as HttpsURLConnection
            https.sslSocketFactory = tls.socketFactory
            assertEquals(200, https.responseCode)
            assertTrue(https.inputStream.bufferedReader().readText().isNotBlank())
            // The try block yields the fingerprint, read before stop so it can be compared after
            // the restart.
            first.caFingerprint
        } finally {
            first.stop()
        }
        val second = PocketServer(context, config)
        second.start()
        try {
            assertEquals(ca, second.caFingerprint)
        } finally {
            second.stop()
        }
    }
}
