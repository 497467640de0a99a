/*
 * Produces small JPEG previews of local media files and returns null whenever a preview can't be
 * made. render chooses a decode path from the lowercased file extension; an unknown extension
 * tries an image decode first and then a video frame. The image path reads only the bounds, picks
 * a power-of-two sample size and decodes a reduced RGB_565 bitmap. The video path grabs an early
 * frame. Both paths end in encode, which scales the bitmap down to the requested edge, compresses
 * it and recycles every bitmap it was given.
 */
package com.cyrarex.pocketserver.storage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File

object Thumbnails {
    /**
     * Default longest edge used by render when no maxEdge is passed.
     */
    const val TILE_EDGE: Int = 360

    // Longest edge for full-size viewer renders.
    const val VIEW_EDGE: Int = 1280

    private const val JPEG_QUALITY = 72

    /**
     * Any exception thrown while decoding is swallowed and reported as null, so callers only need
     * to handle null.
     */
    fun render(file: File, maxEdge: Int = TILE_EDGE): ByteArray? = runCatching {
        val name = file.name.lowercase()
        when {
            isImage(name) -> imageThumb(file, maxEdge)
            isVideo(name) -> videoThumb(file, maxEdge)
            else -> imageThumb(file, maxEdge) ?: videoThumb(file, maxEdge)
        }
    }.getOrNull()

    private fun isImage(name: String): Boolean =
        name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") ||
            name.endsWith(".webp") || name.endsWith(".gif") || name.endsWith(".bmp") ||
            name.endsWith(".heic") || name.endsWith(".heif") || name.endsWith(".avif")

    private fun isVideo(name: String): Boolean =
        name.endsWith(".mp4") || name.endsWith(".m4v") || name.endsWith(".mov") ||
            name.endsWith(".webm") || name.endsWith(".3gp") || name.endsWith(".3g2") ||
            name.endsWith(".mkv") || name.endsWith(".avi")

    private fun imageThumb(file: File, edge: Int): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // The bounds-only decode leaves the sizes non-positive for files that aren't decodable
        // images, so this returns null and lets render fall back to the video path.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val decode = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, edge)
            // RGB_565 uses half the memory of ARGB_8888 and drops alpha, which the JPEG output
            // could not keep anyway.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        val source = BitmapFactory.decodeFile(file.path, decode) ?: return null
        return encode(source, edge)
    }

    private fun videoThumb(file: File, edge: Int): ByteArray? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            // Asks for the sync frame nearest time zero, scaled to fit edge by edge; if that comes
            // back null, the full-size frameAtTime is used and encode scales it.
            val source = retriever.getScaledFrameAtTime(
                0L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                edge,
                edge,
            ) ?: retriever.frameAtTime
            source?.let { encode(it, edge) }
        } catch (_: RuntimeException) {
            null
        } finally {
            // Release runs inside runCatching so that a failing release can't replace the result
            // or the null already chosen.
            runCatching { retriever.release() }
        }
    }

    private fun encode(source: Bitmap, edge: Int): ByteArray? {
        val scaled = scaleToMaxEdge(source, edge)
        return try {
            ByteArrayOutputStream().use { out ->
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) null
                else out.toByteArray()
            }
        } finally {
            // When no scaling was needed, scaled is the same object as source, so it is recycled
            // only once; source is recycled in every case and must not be used after encode
            // returns.
            if (scaled !== source) scaled.recycle()
            source.recycle()
        }
    }

    private fun scaleToMaxEdge(bitmap: Bitmap, edge: Int): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= edge) return bitmap
        // Example: a 4000x3000 bitmap with edge 360 gives ratio 0.09, which yields 360x270.
        val ratio = edge.toFloat() / longest
        val w = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val h = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    private fun sampleSize(width: Int, height: Int, target: Int): Int {
        var size = 1
        // Doubles the size until both sides fit within twice the target; for 4000x3000 and target
        // 360 the size goes 1, 2, 4, 8, giving a decode of about 500x375 that encode then scales
        // to 360x270.
        while (width / size > target * 2 || height / size > target * 2) size *= 2
        return size
    }
}
