/*
 * Builds a local RSA certificate authority and server certificates by assembling DER structures
 * with DerWriter, signing them with SHA256withRSA and parsing the bytes back through the JDK
 * CertificateFactory. createAuthority makes a self-signed CA. issueServerCertificate reads that
 * CA's key and certificate from a KeyStore and signs a new server key that carries subject
 * alternative names. Both paths follow the same steps: a fresh key pair and random serial, then
 * tbsCertificate, signCertificate, validity and signature checks, and finally a PKCS12 store
 * holding the new private key with its chain. covers, toPem and sha256Fingerprint work on finished
 * certificates.
 */
package com.cyrarex.pocketserver.tls

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

internal object SelfSignedCertificateFactory {
    /**
     * 825 days in milliseconds; the Long on the first factor keeps the product, about 7.1e10, from
     * overflowing Int.
     */
    const val SERVER_LIFETIME_MILLIS: Long = 825L * 24 * 60 * 60 * 1000
    /**
     * Ten years of 365 days, with leap days ignored.
     */
    const val DEFAULT_LIFETIME_MILLIS: Long = 10L * 365 * 24 * 60 * 60 * 1000
    const val DAY_MILLIS: Long = 24L * 60 * 60 * 1000
    /**
     * The default notBefore is one day in the past, so the immediate validity check passes and the
     * certificate is also accepted by clocks running slightly behind.
     */
    fun createAuthority(
        alias: String,
        password: CharArray,
        notBefore: Date = Date(System.currentTimeMillis() - DAY_MILLIS),
        notAfter: Date = Date(System.currentTimeMillis() + DEFAULT_LIFETIME_MILLIS),
    ): GeneratedCertificate {
        val keyPair = rsaKeyPair()
        val name = rdn(CA_CN)
        // Issuer and subject are the same name, which makes the certificate self-signed.
        val tbs = tbsCertificate(serial(), name, name, keyPair.public.encoded, notBefore, notAfter, caExtensions())
        val certificate = signCertificate(tbs, keyPair.private)
        // checkValidity and verify throw on failure, so a certificate is returned only if it is
        // currently valid and its signature checks out.
        certificate.checkValidity(Date())
        certificate.verify(keyPair.public)
        return store(alias, password, keyPair, arrayOf(certificate))
    }

    fun issueServerCertificate(
        authority: KeyStore,
        authorityAlias: String,
        authorityPassword: CharArray,
        serverAlias: String,
        serverPassword: CharArray,
        dnsNames: List<String> = listOf("localhost"),
        ipAddresses: List<String> = listOf("127.0.0.1"),
        notBefore: Date = Date(System.currentTimeMillis() - DAY_MILLIS),
        notAfter: Date = Date(System.currentTimeMillis() + SERVER_LIFETIME_MILLIS),
    ): GeneratedCertificate {
        // A missing alias makes getKey or getCertificate return null, and the non-null cast then
        // throws.
        val authorityKey = authority.getKey(authorityAlias, authorityPassword) as PrivateKey
        val authorityCertificate = authority.getCertificate(authorityAlias) as X509Certificate
        val keyPair = rsaKeyPair()
        // The issuer name is rebuilt from CA_CN rather than copied from authorityCertificate. It
        // therefore matches only an authority whose subject is that name, as createAuthority
        // produces.
        val certificate = signCertificate(
            tbsCertificate(
                serial(), rdn(CA_CN), rdn(SERVER_CN), keyPair.public.encoded,
                notBefore, notAfter, serverExtensions(dnsNames, ipAddresses),
            ),
            authorityKey,
        )
        certificate.checkValidity(Date())
        // Verifying with the CA's public key proves that authorityKey and authorityCertificate
        // belong together.
        certificate.verify(authorityCertificate.publicKey)
        // The chain puts the server certificate first and the CA second; store returns its first
        // element.
        return store(serverAlias, serverPassword, keyPair, arrayOf(certificate, authorityCertificate))
    }

    /**
     * Returns true only if every requested name appears among the certificate's SANs. Extra SANs
     * are allowed. A certificate with no SAN extension gives false, and empty inputs with an
     * existing extension give true. Values are compared as strings, not as parsed addresses.
     */
    fun covers(
        certificate: X509Certificate,
        dnsNames: Iterable<String>,
        ipAddresses: Iterable<String>,
    ): Boolean {
        val actual = certificate.subjectAlternativeNames ?: return false
        val dns = mutableSetOf<String>()
        val ips = mutableSetOf<String>()
        for (entry in actual) {
            // entry[0] is the GeneralName tag; tags other than DNS and IP are ignored.
            when (entry[0] as Int) {
                SAN_DNS -> dns += entry[1].toString()
                SAN_IP -> ips += entry[1].toString()
            }
        }
        return dnsNames.all(dns::contains) && ipAddresses.all(ips::contains)
    }

    fun toPem(certificate: X509Certificate): ByteArray {
        // 64-character lines separated by newlines. The encoder adds no trailing separator, so the
        // template inserts the newline before the END line.
        val encoded = Base64.getMimeEncoder(64, byteArrayOf('\n'.code.toByte()))
            .encodeToString(certificate.encoded)
        return "-----BEGIN CERTIFICATE-----\n$encoded\n-----END CERTIFICATE-----\n"
            .toByteArray(Charsets.US_ASCII)
    }

    /**
     * %02X on a Byte yields two uppercase digits even for negative bytes, so 32 digest bytes
     * become 95 characters.
     */
    fun sha256Fingerprint(certificate: X509Certificate): String =
        MessageDigest.getInstance("SHA-256")
            .digest(certificate.encoded).joinToString(":") { "%02X".format(it) }

    private fun rsaKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048, SecureRandom()) }.generateKeyPair()

    /**
     * A non-negative random value below 2^80.
     */
    private fun serial(): BigInteger = BigInteger(80, SecureRandom())

    private fun signCertificate(tbs: ByteArray, key: PrivateKey): X509Certificate {
        val signature = Signature.getInstance(SHA256_WITH_RSA)
            .apply { initSign(key); update(tbs) }.sign()
        val der = DerWriter().apply {
            // Certificate ::= SEQUENCE { tbs, algorithm, BIT STRING signature }. This algorithm
            // identifier has to match the one inside tbs.
            sequence { raw(tbs); algorithmIdentifier(this); bitString(signature) }
        }.toByteArray()
        // Parsing the bytes rejects malformed DER and gives a usable X509Certificate.
        return CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(der)) as X509Certificate
    }

    private fun tbsCertificate(
        serial: BigInteger,
        issuer: ByteArray,
        subject: ByteArray,
        publicKeyInfo: ByteArray,
        notBefore: Date,
        notAfter: Date,
        extensions: ByteArray,
    ): ByteArray = DerWriter().apply {
        sequence {
            // An explicit [0] wrapping INTEGER 2 marks version 3, which extensions need.
            context(0, true) { integer(2) }
            integer(serial)
            algorithmIdentifier(this)
            raw(issuer)
            sequence { time(notBefore); time(notAfter) }
            raw(subject)
            // publicKeyInfo is the key's encoded form, a SubjectPublicKeyInfo for JDK RSA keys, so
            // it is inserted unchanged.
            raw(publicKeyInfo)
            // The extensions SEQUENCE goes inside an explicit [3] tag.
            context(3, true) { raw(extensions) }
        }
    }.toByteArray()

    private fun caExtensions(): ByteArray = DerWriter().apply {
        sequence {
            extension(OID_BASIC_CONSTRAINTS, true, basicConstraints(ca = true))
            // Sets bits 5 and 6 (keyCertSign, cRLSign) so that this key can sign certificates.
            extension(OID_KEY_USAGE, true, keyUsage(KU_KEY_CERT_SIGN, KU_CRL_SIGN))
        }
    }.toByteArray()

    private fun serverExtensions(dnsNames: List<String>, ipAddresses: List<String>): ByteArray =
        DerWriter().apply {
            sequence {
                extension(OID_BASIC_CONSTRAINTS, true, basicConstraints(ca = false))
                extension(
                    OID_KEY_USAGE,
                    true,
                    keyUsage(KU_DIGITAL_SIGNATURE, KU_KEY_ENCIPHERMENT),
                )
                // Restricts the server key to TLS server authentication, marked non-critical.
                extension(
                    OID_EXT_KEY_USAGE,
                    false,
                    DerWriter().apply { sequence { objectIdentifier(OID_SERVER_AUTH) } }
                        .toByteArray(),
                )
                extension(
                    OID_SUBJECT_ALT_NAME,
                    false,
                    subjectAlternativeNames(dnsNames, ipAddresses),
                )
            }
        }.toByteArray()

    private fun DerWriter.extension(oid: ByteArray, critical: Boolean, value: ByteArray) {
        sequence {
            objectIdentifier(oid)
            // A false critical flag is left out because DER omits DEFAULT FALSE values.
            if (critical) boolean(true)
            // extnValue is an OCTET STRING wrapping the already encoded value.
            octetString(value)
        }
    }

    private fun basicConstraints(ca: Boolean): ByteArray =
        DerWriter().apply { sequence { boolean(ca) } }.toByteArray()

    // Bit 0 is the most significant bit of the first byte; trailing bits after the highest set bit are unused.
    private fun keyUsage(vararg bits: Int): ByteArray {
        // Example: bits 5 and 6 give maxBit 6 and one byte, 0x04 or 0x02 = 0x06, with 1 unused
        // bit. Bits 0 and 2 give 0xA0 with 5 unused bits. An empty vararg makes max() throw.
        val maxBit = bits.max()
        val output = ByteArray(maxBit / 8 + 1)
        bits.forEach { bit -> output[bit / 8] = (output[bit / 8].toInt() or (0x80 shr (bit % 8))).toByte() }
        return DerWriter().apply { bitString(output, unusedBits = 7 - (maxBit % 8)) }.toByteArray()
    }

    private fun subjectAlternativeNames(dnsNames: List<String>, ipAddresses: List<String>): ByteArray {
        // Throws IllegalArgumentException when both lists are empty.
        require(dnsNames.isNotEmpty() || ipAddresses.isNotEmpty()) {
            "certificate must include at least one SAN"
        }
        return DerWriter().apply {
            sequence {
                // Non-ASCII characters are replaced with '?' during encoding.
                dnsNames.forEach { tagged(SAN_DNS, it.toByteArray(Charsets.US_ASCII)) }
                // A literal address parses without lookup and gives 4 bytes for IPv4 or 16 for
                // IPv6; a hostname here would be resolved through DNS.
                ipAddresses.forEach { tagged(SAN_IP, InetAddress.getByName(it).address) }
            }
        }.toByteArray()
    }

    /**
     * A Name holding a single RDN with a CN attribute as UTF8String.
     */
    private fun rdn(commonName: String): ByteArray = DerWriter().apply {
        sequence { set { sequence { objectIdentifier(OID_CN); utf8String(commonName) } } }
    }.toByteArray()

    private fun algorithmIdentifier(writer: DerWriter) {
        // sha256WithRSAEncryption with explicit NULL parameters.
        writer.sequence { objectIdentifier(OID_SHA256_WITH_RSA); nullValue() }
    }

    private fun store(
        alias: String,
        password: CharArray,
        keyPair: KeyPair,
        chain: Array<X509Certificate>,
    ): GeneratedCertificate {
        // load(null) initialises an empty store; without it setKeyEntry throws.
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null) }
        keyStore.setKeyEntry(alias, keyPair.private, password, chain)
        return GeneratedCertificate(keyStore, chain.first())
    }

    private const val CA_CN = "PocketServer Local CA"
    private const val SERVER_CN = "PocketServer"
    private const val SHA256_WITH_RSA = "SHA256withRSA"
    private const val KU_DIGITAL_SIGNATURE = 0
    private const val KU_KEY_ENCIPHERMENT = 2
    private const val KU_KEY_CERT_SIGN = 5
    private const val KU_CRL_SIGN = 6
    /**
     * GeneralName choice tags for dNSName and iPAddress.
     */
    private const val SAN_DNS = 2
    private const val SAN_IP = 7

    /**
     * Encoded once when the object initialises, using the top-level oid function.
     */
    private val OID_CN = oid("2.5.4.3")
    private val OID_KEY_USAGE = oid("2.5.29.15")
    private val OID_SUBJECT_ALT_NAME = oid("2.5.29.17")
    private val OID_BASIC_CONSTRAINTS = oid("2.5.29.19")
    private val OID_EXT_KEY_USAGE = oid("2.5.29.37")
    private val OID_SHA256_WITH_RSA = oid("1.2.840.113549.1.1.11")
    private val OID_SERVER_AUTH = oid("1.3.6.1.5.5.7.3.1")
}

// Encodes a dotted OID as DER content: the first two arcs share one byte, the rest use base-128 with continuation bits.
internal fun oid(value: String): ByteArray {
    // A non-numeric arc throws NumberFormatException.
    val parts = value.split('.').map(String::toLong)
    require(parts.size >= 2) { "invalid OID $value" }
    val output = ByteArrayOutputStream()
    output.write((40 * parts[0] + parts[1]).toInt())
    for (raw in parts.drop(2)) {
        val bytes = ArrayDeque<Int>()
        var remaining = raw
        // The last group has its high bit clear and earlier groups have it set. Example: 113549
        // splits into 6, 119 and 13 and is written as 86 F7 0D.
        bytes.addFirst((remaining and 0x7f).toInt())
        remaining = remaining ushr 7
        while (remaining > 0) {
            bytes.addFirst(((remaining and 0x7f) or 0x80).toInt())
            remaining = remaining ushr 7
        }
        bytes.forEach(output::write)
    }
    return output.toByteArray()
}
