/*
 * Feeds hand-built ImageProxy stubs to ImageUtils and checks each conversion on tiny frames whose
 * bytes are easy to follow. imageToNv21 is exercised with semi-planar chroma, planar chroma, row
 * padding and an unsupported format. The remaining cases cover rotateYuv, the path from ARGB bytes
 * to a bitmap and then to PNG, and transformBitmap, including that it recycles its input.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ImageUtilsTest {
    /**
     * Plane stub that reports the given buffer and strides unchanged.
     */
    private class Plane(private val bytes: ByteBuffer, private val row: Int, private val pixel: Int) : ImageProxy.PlaneProxy {
        override fun getRowStride() = row
        override fun getPixelStride() = pixel
        override fun getBuffer() = bytes
    }

    /**
     * Image stub whose crop rect always covers the whole w x h frame; getImageInfo throws if it is
     * ever called.
     */
    private class Image(private val w: Int, private val h: Int, private val planes: Array<ImageProxy.PlaneProxy>, private val format: Int = ImageFormat.YUV_420_888) : ImageProxy {
        override fun close() {}
        override fun getCropRect() = Rect(0, 0, w, h)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = format
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes() = planes
        override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
        override fun getImage() = null
    }

    private val utils = ImageUtils.instance
    /**
     * Luma bytes 0..15, so each byte shows its own position in a 4x4 frame.
     */
    private val luma = ByteArray(16) { it.toByte() }

    private fun nv21(image: ImageProxy): ByteArray = utils.imageToNv21(image)!!.array()

    @Test
    fun semiPlanarChromaIsCopiedAsOneVuRun() {
        // A 4x4 frame whose U and V planes are views one byte apart over one interleaved VU buffer.
        val vu = byteArrayOf(100, 50, 101, 51, 102, 52, 103, 53)
        // Both slices are 7 bytes long and read with a pixel stride of 2, so v sees 100..103 and u
        // sees 50..53 over the same array, the interleaved VU layout of NV21.
        val v = ByteBuffer.wrap(vu, 0, 7).slice()
        val u = ByteBuffer.wrap(vu, 1, 7).slice()
        val image = Image(4, 4, arrayOf(Plane(ByteBuffer.wrap(luma), 4, 1), Plane(u, 4, 2), Plane(v, 4, 2)))

        // The expected chroma is the vu array itself, byte for byte.
        assertArrayEquals(luma + vu, nv21(image))
    }

    @Test
    fun planarChromaIsInterleavedVFirst() {
        val u = byteArrayOf(50, 51, 52, 53)
        val v = byteArrayOf(100, 101, 102, 103)
        val image = Image(4, 4, arrayOf(
            Plane(ByteBuffer.wrap(luma), 4, 1), Plane(ByteBuffer.wrap(u), 2, 1), Plane(ByteBuffer.wrap(v), 2, 1)))

        // The 2x2 chroma planes give 4 samples each; the expected run alternates V and U, so V=100
        // comes before U=50.
        assertArrayEquals(luma + byteArrayOf(100, 50, 101, 51, 102, 52, 103, 53), nv21(image))
    }

    @Test
    fun padsOfRowStrideAreSkipped() {
        // Rows of 6 bytes for a width of 4; the last row is short, as camera buffers are.
        val padded = ByteArray(22) { if (it % 6 < 4) (it / 6 * 4 + it % 6).toByte() else -1 }
        val u = byteArrayOf(50, 51, 52, 53)
        val v = byteArrayOf(100, 101, 102, 103)
        val image = Image(4, 4, arrayOf(
            Plane(ByteBuffer.wrap(padded), 6, 1), Plane(ByteBuffer.wrap(u), 2, 1), Plane(ByteBuffer.wrap(v), 2, 1)))

        // Only the first 16 bytes are compared: they must equal luma, so no -1 pad may be copied.
        assertArrayEquals(luma, nv21(image).copyOf(16))
    }

    @Test
    fun otherFormatsGiveNull() {
        // A JPEG-format image with no planes gives null rather than an exception.
        assertNull(utils.imageToNv21(Image(4, 4, arrayOf(), ImageFormat.JPEG)))
    }

    @Test
    fun rotateYuvFlipsRowsAndChromaRows() {
        val input = luma + byteArrayOf(100, 50, 101, 51, 102, 52, 103, 53)
        // The expected output keeps each luma row intact but reverses the row order, so row 3
        // (12..15) comes first, and swaps the two VU rows the same way.
        val out = utils.rotateYuv(input, 4, 4)

        assertArrayEquals(byteArrayOf(12, 13, 14, 15, 8, 9, 10, 11, 4, 5, 6, 7, 0, 1, 2, 3), out.copyOf(16))
        assertArrayEquals(byteArrayOf(102, 52, 103, 53, 100, 50, 101, 51), out.copyOfRange(16, 24))
    }

    @Test
    fun argbBytesRoundTripThroughPng() {
        // Four bytes per pixel make 16 bytes for a 2x2 bitmap.
        val pixels = byteArrayOf(-1, 0, 0, -1, -1, -1, 0, -1, -1, 0, -1, -1, -1, 20, 30, -1)
        val bitmap = utils.bytesToBitmap(pixels, 2, 2)
        val png = utils.bitmapToPng(bitmap)
        val decoded = BitmapFactory.decodeByteArray(png, 0, png.size)

        // Every PNG starts with the byte 0x89 followed by the letters P, N and G.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        // Pixels are compared with what the bitmap itself reports, so the check holds whatever
        // channel order the bytes were read in.
        assertEquals(bitmap.getPixel(1, 1), decoded.getPixel(1, 1))
        assertEquals(bitmap.getPixel(0, 1), decoded.getPixel(0, 1))
    }

    @Test(expected = RuntimeException::class)
    fun tooFewBytesForTheBitmapThrow() {
        // 12 bytes cover only three of the four pixels.
        utils.bytesToBitmap(ByteArray(12), 2, 2)
    }

    @Test
    fun transformRotatesThenFlipsAndRecyclesTheInput() {
        val input = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        input.setPixel(0, 0, Color.RED)
        input.setPixel(1, 0, Color.BLUE)

        // A 2x1 bitmap turned by 90 becomes 1x2, with red at the top.
        val rotated = utils.transformBitmap(input, 90, false, false)
        assertEquals(1, rotated.width)
        assertEquals(2, rotated.height)
        assertEquals(Color.RED, rotated.getPixel(0, 0))
        assertTrue(input.isRecycled)

        // With only the fourth argument true, the bottom pixel, blue, moves to the top, so that
        // flag flips rows.
        val flipped = utils.transformBitmap(rotated, 0, false, true)
        assertEquals(Color.BLUE, flipped.getPixel(0, 0))
        // Each call recycles the bitmap it was given, so callers must keep only the returned one.
        assertTrue(rotated.isRecycled)
    }
}
