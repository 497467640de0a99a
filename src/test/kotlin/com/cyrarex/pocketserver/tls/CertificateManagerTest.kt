/*
 * Exercises CertificateManager under Robolectric with an in-memory AndroidKeyStore provider. The
 * first load must create an authority and a server certificate signed by it, and store both in the
 * app's files directory. Later loads are compared by fingerprint: the same names and addresses
 * reuse both certificates. A new address, or a server store that no longer parses, reissues only
 * the server certificate. An unreadable password file replaces the authority too.
 */
package com.cyrarex.pocketserver.tls

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyrarex.pocketserver.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

@RunWith(RobolectricTestRunner::class)
class CertificateManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val names = listOf("localhost", "pocketserver.local")

    /**
     * Runs before each test so the key store provider is in place before any manager is built.
     */
    @Before
    fun registerKeyStore() = AndroidKeyStoreStub.register()

    /**
     * Each call builds a new manager, so whatever a later call reuses must come from the stored
     * files and the key store, not from the previous manager object.
     */
    private fun load(ips: List<String>) = CertificateManager(context).loadOrCreate(names, ips)

    /**
     * The server certificate sits in the returned key store under material.alias, beside its
     * private key.
     */
    private fun leaf(material: CertificateMaterial) = material.keyStore.getCertificate(material.alias) as X509Certificate

    @Test
    fun authorityAndServerCertificateAreMadeStoredReusedAndReissuedOnNewNames() {
        val first = load(listOf("127.0.0.1", "192.168.1.20"))
        val ca = CertificateFactory.getInstance("X.509")
            .generateCertificate(first.caPem.inputStream()) as X509Certificate
        val server = leaf(first)
        server.verify(ca.publicKey)
        // basicConstraints is -1 for a certificate that is not a CA and the path length otherwise,
        // so this requires the authority to be a CA and the leaf not to be one.
        assertTrue(ca.basicConstraints >= 0 && server.basicConstraints == -1)
        assertTrue(first.keyStore.getKey(first.alias, first.password) is PrivateKey)
        assertTrue(SelfSignedCertificateFactory.covers(server, names, listOf("127.0.0.1", "192.168.1.20")))
        listOf("pocketserver-ca.p12", "pocketserver-tls.p12", "pocketserver-tls.pw")
            .forEach { assertTrue(it, File(context.filesDir, it).isFile) }
        // The password file must not contain the password's characters as plain ISO-8859-1 text.
        assertTrue(!String(File(context.filesDir, "pocketserver-tls.pw").readBytes(), Charsets.ISO_8859_1).contains(String(first.password)))

        // A new manager (a server restart) reuses both certificates as stored.
        val again = load(listOf("127.0.0.1", "192.168.1.20"))
        assertEquals(first.caFingerprint, again.caFingerprint)
        assertEquals(first.fingerprint, again.fingerprint)

        // A new address reissues the server certificate under the same authority.
        val moved = load(listOf("127.0.0.1", "10.0.0.7"))
        assertEquals(first.caFingerprint, moved.caFingerprint)
        assertNotEquals(first.fingerprint, moved.fingerprint)
        assertTrue(SelfSignedCertificateFactory.covers(leaf(moved), names, listOf("10.0.0.7")))
        leaf(moved).verify(ca.publicKey)
    }

    @Test
    fun unreadablePasswordReplacesAllMaterialAndUnreadableServerStoreIsReissued() {
        val first = load(listOf("127.0.0.1"))
        // A server store that is no longer valid PKCS#12 is reissued under the same authority, as
        // the next two assertions require.
        File(context.filesDir, "pocketserver-tls.p12").writeText("broken")
        val reissued = load(listOf("127.0.0.1"))
        assertEquals(first.caFingerprint, reissued.caFingerprint)
        assertNotEquals(first.fingerprint, reissued.fingerprint)

        // Overwriting the password file with bytes the manager cannot read makes it replace
        // everything, authority included; the fresh leaf must still verify against the fresh
        // authority's PEM.
        File(context.filesDir, "pocketserver-tls.pw").writeBytes(ByteArray(40))
        val fresh = load(listOf("127.0.0.1"))
        assertNotEquals(first.caFingerprint, fresh.caFingerprint)
        leaf(fresh).verify(
            (CertificateFactory.getInstance("X.509").generateCertificate(fresh.caPem.inputStream()) as X509Certificate).publicKey,
        )
    }
}
