/*
 * Converts camera frames and bitmaps between formats. imageToNv21 turns a YUV_420_888 frame into
 * one NV21 array, with luma first and then VU pairs at half resolution. yuvPlanesToNv21
 * bulk-copies when isSemiPlanar finds the chroma planes already interleaved, and otherwise copies
 * pixel by pixel through copyPlane. rotateYuv flips that same layout vertically, and the other
 * helpers build, encode, rotate or mirror bitmaps and convert dp and alpha values.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class ImageUtils {
    public static final ImageUtils instance = new ImageUtils();

    private ImageUtils() {
    }

    /**
     * Here pixelStride is the stride in the output array. The source is stepped by the plane's own
     * pixel and row strides, so any padding at row ends is skipped.
     */
    private final void copyPlane(final ImageProxy.PlaneProxy plane, final int width, final int height, final byte[] data, final int startOffset, final int pixelStride) {
        ByteBuffer buffer = plane.getBuffer();
        int offset = startOffset;
        int pos = 0;

        buffer.rewind();
        // The row count rounds up to whole row strides because the last row may lack padding: a
        // limit of 153599 with row stride 640 gives 240 rows.
        int planeHeight = (buffer.limit() + plane.getRowStride() - 1) / plane.getRowStride();
        // Returning on an empty buffer avoids the division by zero in planeWidth.
        if (planeHeight == 0) {
            return;
        }

        // The width shrinks by the same factor as the height: 640x480 with 240 plane rows gives
        // 640 / 2 = 320 columns.
        int planeWidth = width / (height / planeHeight);

        int rowStart = 0;
        for (int row = 0; row < planeHeight; row++) {
            pos = rowStart;

            for (int col = 0; col < planeWidth; col++) {
                data[offset] = buffer.get(pos);
                offset += pixelStride;
                pos += plane.getPixelStride();
            }

            rowStart += plane.getRowStride();
        }
    }

    /**
     * Detects chroma planes that hold one interleaved VU sequence, where V shifted by one byte
     * equals U without its last byte. For 640x480 the expected remaining length is 153600 - 2 =
     * 153598.
     */
    private final boolean isSemiPlanar(final ImageProxy.PlaneProxy[] planes, final int width, final int height) {
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        int pos = vBuffer.position();
        int lim = uBuffer.limit();

        // Skip the first byte of V and drop the last byte of U
        vBuffer.position(pos + 1);
        uBuffer.limit(lim - 1);

        // Check that the shifted V buffer matches the U buffer
        boolean areEqual = (vBuffer.remaining() == width * height * 2 / 4 - 2) && vBuffer.compareTo(uBuffer) == 0;

        // Restore original buffer state
        vBuffer.position(pos);
        uBuffer.limit(lim);

        return areEqual;
    }

    private final ByteBuffer yuvPlanesToNv21(final ImageProxy.PlaneProxy[] planes, final int width, final int height) {
        // Sized for full-resolution luma plus two quarter-size chroma planes: 640x480 needs 307200
        // + 153600 = 460800 bytes.
        byte[] data = new byte[width * height + 2 * (width * height / 4)];

        if (isSemiPlanar(planes, width, height)) {
            planes[0].getBuffer().get(data, 0, width * height);

            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();

            // V's first byte goes first. The U buffer, whose bytes match V's from its second byte
            // on, then supplies the rest, which yields VU order.
            vBuffer.get(data, width * height, 1);
            uBuffer.get(data, width * height + 1, 2 * width * height / 4 - 1);
        } else {
            int channelOffset = width * height;
            int outputStride = 1;

            copyPlane(planes[0], width, height, data, 0, outputStride);

            // U fills the odd chroma slots and V fills the even ones from width*height, which
            // gives NV21's VU order.
            channelOffset += 1;
            outputStride = 2;
            copyPlane(planes[1], width, height, data, channelOffset, outputStride);


            channelOffset = width * height;

            copyPlane(planes[2], width, height, data, channelOffset, outputStride);
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        return buffer;
    }

    public final Bitmap bytesToBitmap(final byte[] data, final int width, final int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.rewind();
        // data must hold ARGB_8888 pixels, at least width*height*4 bytes, or copyPixelsFromBuffer
        // throws.
        bitmap.copyPixelsFromBuffer(buffer);

        return bitmap;
    }

    public final byte[] rotateYuv(byte[] input, final int width, final int height) {
        byte[] output = new byte[input.length];

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Flip vertically
                int newY = height - y - 1;

                output[y * width + x] = input[newY * width + x];

                // Interleaved chroma pair at half resolution
                int chromaStart = width * height;
                int halfX = x >> 1;
                int halfWidth = width >> 1;
                // For 4x4 with x=3 and y=0, newY is 3 and luma 15 moves to 3. The chroma pair at
                // 16+(1*2+1)*2=22 moves to 16+(0*2+1)*2=18.
                int srcChroma = ((newY >> 1) * halfWidth + halfX) * 2 + chromaStart;
                int dstChroma = chromaStart + (halfWidth * (y >> 1) + halfX) * 2;
                output[dstChroma] = input[srcChroma];
                output[dstChroma + 1] = input[srcChroma + 1];
            }
        }

        return output;
    }

    public final byte[] bitmapToPng(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        byte[] data = output.toByteArray();

        return data;
    }

    public final ByteBuffer imageToNv21(final ImageProxy image) {
        ByteBuffer buffer = null;

        // Other formats are logged and yield null; a conversion that throws also yields null after
        // its stack trace is printed.
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            Log.e("FingerprintSDK/ImageUtils", "Unsupported image format: " + image.getFormat());

            return null;
        }

        try {
            ImageProxy.PlaneProxy[] planes = image.getPlanes();
            buffer = yuvPlanesToNv21(planes, image.getWidth(), image.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return buffer;
    }

    public final Bitmap transformBitmap(Bitmap bitmap, final int rotationDegrees, final boolean flipHorizontal, final boolean flipVertical) {
        final Matrix matrix = new Matrix();
        // Rotation comes first, so the flips mirror the already rotated image.
        matrix.postRotate(rotationDegrees);
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);

        Bitmap tmp = bitmap;
        bitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true);

        // The input is recycled only when createBitmap returned a different bitmap, so callers
        // must not reuse it in that case.
        if (!bitmap.equals(tmp)) {
            tmp.recycle();
        }

        return bitmap;
    }

    public final int dpToPx(final Context context, final float dp) {
        // The value is multiplied by display density and then rounded: 16 dp at density 2.0 gives
        // 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public final int dpToPx(final Context context, final int dp) {
        return dpToPx(context, (float) dp);
    }

    /**
     * The colour with its alpha scaled by factor, e.g. 0.4f turns alpha 255 into 102.
     */
    public final int adjustAlpha(final int color, final float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The size of the screen the camera preview fills, in pixels.
     */
    public final Size previewSize(final Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }
}
