/*
 * Builds DER-encoded bytes in an in-memory buffer as tag-length-value elements. Primitive helpers
 * each hand a single-byte tag and their content bytes to write, which adds the length. Constructed
 * values run their block against a fresh nested writer and then emit that writer's bytes as one
 * element's content, so each length is known before its header is written. Callers nest blocks and
 * read the result with toByteArray.
 */
package com.cyrarex.pocketserver.tls

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class DerWriter {
    private val out = ByteArrayOutputStream()

    /**
     * Tag 0x10 gains the constructed bit, giving 0x30.
     */
    fun sequence(block: DerWriter.() -> Unit) = constructed(0x10, block)

    /**
     * Tag 0x11 gains the constructed bit, giving 0x31.
     */
    fun set(block: DerWriter.() -> Unit) = constructed(0x11, block)

    /**
     * Context-specific class is 0x80, or 0xA0 when constructed, with the tag number in the low
     * bits, so tag 3 constructed gives 0xA3.
     */
    fun context(tag: Int, constructed: Boolean = false, block: DerWriter.() -> Unit) {
        val nested = DerWriter().apply(block)
        write(if (constructed) 0xA0 or tag else 0x80 or tag, nested.toByteArray())
    }

    /**
     * Writes a primitive context-specific element with ready-made content, so tag 2 gives 0x82.
     */
    fun tagged(tag: Int, content: ByteArray) {
        write(0x80 or tag, content)
    }

    fun integer(value: Int) {
        integer(BigInteger.valueOf(value.toLong()))
    }

    fun integer(value: BigInteger) {
        // BigInteger.toByteArray gives minimal two's-complement bytes, so 128 encodes as 00 80 and
        // stays positive.
        write(0x02, value.toByteArray())
    }

    fun boolean(value: Boolean) {
        // DER requires 0xFF for true and 0x00 for false.
        write(0x01, byteArrayOf(if (value) 0xFF.toByte() else 0))
    }

    fun objectIdentifier(oid: ByteArray) {
        write(0x06, oid)
    }

    fun nullValue() {
        write(0x05, ByteArray(0))
    }

    fun octetString(value: ByteArray) {
        write(0x04, value)
    }

    fun utf8String(value: String) {
        write(0x0C, value.toByteArray(Charsets.UTF_8))
    }

    fun bitString(value: ByteArray, unusedBits: Int = 0) {
        // The leading content byte counts unused bits in the final byte; 0 suits byte-aligned
        // data.
        write(0x03, byteArrayOf(unusedBits.toByte()) + value)
    }

    fun time(date: Date) {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.time = date
        val year = calendar.get(Calendar.YEAR)
        // UTCTime covers 1950..2049, GeneralizedTime is used outside that range
        val useUtcTime = year in 1950..2049
        val tag = if (useUtcTime) 0x17 else 0x18
        val format = SimpleDateFormat(
            if (useUtcTime) "yyMMddHHmmss'Z'" else "yyyyMMddHHmmss'Z'",
            Locale.US,
        )
        // The formatter must use UTC so the digits match the 'Z' suffix instead of shifting to the
        // default zone.
        format.timeZone = TimeZone.getTimeZone("UTC")
        write(tag, format.format(date).toByteArray(Charsets.US_ASCII))
    }

    fun raw(bytes: ByteArray) {
        // Appends bytes with no tag or length, so they must already be a complete encoding.
        out.write(bytes)
    }

    fun toByteArray(): ByteArray = out.toByteArray()

    private fun constructed(tag: Int, block: DerWriter.() -> Unit) {
        val nested = DerWriter().apply(block)
        write(0x20 or tag, nested.toByteArray())
    }

    private fun write(tag: Int, content: ByteArray) {
        out.write(tag)
        writeLength(content.size)
        out.write(content)
    }

    // DER definite length: short form below 128, otherwise long form with 1..4 length bytes
    private fun writeLength(length: Int) {
        when {
            length < 0x80 -> out.write(length)
            length <= 0xFF -> {
                out.write(0x81)
                out.write(length)
            }
            // For example, length 300 writes 0x82 0x01 0x2C; out.write keeps only the low eight
            // bits of each value.
            length <= 0xFFFF -> {
                out.write(0x82)
                out.write(length shr 8)
                out.write(length and 0xFF)
            }
            length <= 0xFFFFFF -> {
                out.write(0x83)
                out.write(length shr 16)
                out.write((length shr 8) and 0xFF)
                out.write(length and 0xFF)
            }
            else -> {
                out.write(0x84)
                out.write(length shr 24)
                out.write((length shr 16) and 0xFF)
                out.write((length shr 8) and 0xFF)
                out.write(length and 0xFF)
            }
        }
    }
}
