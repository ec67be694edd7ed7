/*
 * Robolectric tests of FlashButtonOptions, created from an activity and a license key. Creating it
 * in a field sends an activation request to the stub server started just before, so each test
 * begins with a license check under way. aRefusedLicenceAnswersNull uses the public extract and
 * verify, which answer null after a refusal. The other tests reach the private extractTemplate and
 * compare by reflection to check template extraction and matching on their own. Images travel as
 * base64 PNG strings.
 */
package face

import android.app.Activity
import android.graphics.Bitmap
import android.util.Base64
import br.com.dalterio.facesdk.model.FaceExtract
import br.com.dalterio.facesdk.model.FaceVerify
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LicenseServer
import testing.Faces
import testing.waitUntil
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class FlashButtonOptionsTest {
    private val server = LicenseServer().serve(RuntimeEnvironment.getApplication())
    private val recognition = FlashButtonOptions.create(Robolectric.buildActivity(Activity::class.java).setup().get(), "customer-key")

    @After
    fun stop() = server.close()

    /**
     * PNG at quality 100 with NO_WRAP gives a single-line string with no line breaks.
     */
    private fun base64(image: Bitmap) = Base64.encodeToString(
        ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), Base64.NO_WRAP)

    /** The work the licence check guards, called where the check hands on to it. */
    private fun extractBehindTheLicence(artifact: String) = FlashButtonOptions::class.java
        .getDeclaredMethod("extractTemplate", String::class.java).apply { isAccessible = true }
        .invoke(recognition, artifact) as FaceExtract?

    private fun compareBehindTheLicence(a: ByteArray, b: ByteArray) = FlashButtonOptions::class.java
        .getDeclaredMethod("compare", ByteArray::class.java, ByteArray::class.java).apply { isAccessible = true }
        .invoke(recognition, a, b) as FaceVerify

    @Test
    fun aRefusedLicenceAnswersNull() {
        // The test waits for create's activation request, so the calls meet a settled refusal
        // rather than a pending check.
        waitUntil { server.requests.isNotEmpty() }
        // Time for the refusal to reach the client.
        Thread.sleep(300)
        // Both values start non-null, so the null asserts prove the callbacks ran and passed null.
        var extract: FaceExtract? = FaceExtract(-1, null)
        var verify: FaceVerify? = FaceVerify(true, 1f)
        recognition.extract(base64(Faces.live()), object : FlashButtonOptions.ExtractCallback {
            override fun onExtract(faceExtract: FaceExtract?) { extract = faceExtract }
        })
        recognition.verify(ByteArray(256), ByteArray(256), object : FlashButtonOptions.VerifyCallback {
            override fun onVerify(faceVerify: FaceVerify?) { verify = faceVerify }
        })

        assertTrue(server.requests.single().contains("\"licenseKey\":\"customer-key\""))
        assertNull(extract)
        assertNull(verify)
    }

    @Test
    fun extractGivesATemplateForAFaceAndAStatusOtherwise() {
        val face = extractBehindTheLicence(base64(Faces.live()))!!
        assertEquals(FlashButtonOptions.STATUS_OK, face.status)
        // A face yields a 256-byte template.
        assertEquals(256, face.template!!.size)

        // Strings that do not decode to an image give STATUS_NOT_AN_IMAGE. Faces.frame() with no
        // faces is all background and gives STATUS_NO_FACE, in both cases with no template.
        assertEquals(FaceExtract(FlashButtonOptions.STATUS_NOT_AN_IMAGE, null), extractBehindTheLicence("bm90IGFuIGltYWdl"))
        assertEquals(FaceExtract(FlashButtonOptions.STATUS_NOT_AN_IMAGE, null), extractBehindTheLicence("AB=C"))
        assertEquals(FaceExtract(FlashButtonOptions.STATUS_NO_FACE, null), extractBehindTheLicence(base64(Faces.frame())))
    }

    @Test
    fun verifyMatchesTheSameFaceAndNotAnother() {
        fun template(image: Bitmap) = extractBehindTheLicence(base64(image))!!.template!!
        val face = template(Faces.live())
        // The same face, moved and resized, still matches. A wider eye gap, a wider mouth and
        // raised eyes make a face that does not match.
        val same = compareBehindTheLicence(face, template(Faces.live(x = 220, y = 300, rx = 110, ry = 138)))
        val other = compareBehindTheLicence(face, template(Faces.live(eyeGap = 80, mouth = 0.6f, raise = 20)))

        assertTrue(same.isGenuine)
        assertFalse(other.isGenuine)
    }

    @Test
    fun closeReleasesTheEngine() {
        recognition.close()
        // After close, extractTemplate returns null even for a face that gave a template before.
        assertNull(extractBehindTheLicence(base64(Faces.live())))
    }
}
