package face

import android.app.Activity
import android.graphics.BitmapFactory
import android.util.Base64
import br.com.dalterio.facesdk.model.FaceExtract
import br.com.dalterio.facesdk.model.FaceVerify
import license.LicenseActivator
import stubs.FaceTemplateEngine

/**
 * Face recognition: makes face templates from images and compares them. Nothing runs until the
 * licence server has accepted the key; until then every callback answers null.
 */
class FlashButtonOptions private constructor() {
    interface VerifyCallback {
        fun onVerify(faceVerify: FaceVerify?)
    }

    interface ExtractCallback {
        fun onExtract(faceExtract: FaceExtract?)
    }

    @Volatile
    private var licensed = false
    private var engine: FaceTemplateEngine? = FaceTemplateEngine()

    /** artifact is a Base64 image, as a capture event carries it. */
    fun extract(artifact: String, callback: ExtractCallback) {
        callback.onExtract(if (licensed) extractTemplate(artifact) else null)
    }

    fun verify(templateA: ByteArray, templateB: ByteArray, callback: VerifyCallback) {
        callback.onVerify(if (licensed) compare(templateA, templateB) else null)
    }

    fun close() {
        engine = null
    }

    private fun extractTemplate(artifact: String): FaceExtract? {
        val engine = engine ?: return null
        val bytes = try {
            Base64.decode(artifact, Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            return FaceExtract(STATUS_NOT_AN_IMAGE, null)
        }
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return FaceExtract(STATUS_NOT_AN_IMAGE, null)
        val template = engine.template(image) ?: return FaceExtract(STATUS_NO_FACE, null)
        return FaceExtract(STATUS_OK, template)
    }

    private fun compare(templateA: ByteArray, templateB: ByteArray): FaceVerify? {
        val score = engine?.match(templateA, templateB) ?: return null
        return FaceVerify(score >= MATCH_THRESHOLD, score)
    }

    companion object {
        const val STATUS_OK = 0
        const val STATUS_NOT_AN_IMAGE = 1
        const val STATUS_NO_FACE = 2

        /** The correlation from which two templates are taken for the same face. */
        const val MATCH_THRESHOLD = 0.9f

        /** Starts activating the licence key; the instance works once the server accepts it. */
        fun create(activity: Activity, licenseKey: String): FlashButtonOptions {
            val recognition = FlashButtonOptions()
            LicenseActivator().activate(activity, licenseKey) { code, _, _ ->
                recognition.licensed = code == 200 || code == 201
            }
            return recognition
        }
    }
}
