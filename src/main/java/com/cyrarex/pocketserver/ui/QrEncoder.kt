/*
 * Turns a string into a QR code bitmap. ZXing builds a bit matrix with a UTF-8 charset and a
 * one-module margin, and each set bit becomes a black pixel and each clear bit a white one.
 */
package com.cyrarex.pocketserver.ui

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * ZXing encodes the text; this draws the matrix into a square bitmap of sizePx.
 */
object QrEncoder {
    fun encode(text: String, sizePx: Int): Bitmap {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        // Pixels are filled row by row, so in a matrix 5 wide, index 7 maps to x 2, y 1. Matrix
        // width and height are used because ZXing may return a matrix larger than sizePx.
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            if (matrix.get(index % matrix.width, index / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
