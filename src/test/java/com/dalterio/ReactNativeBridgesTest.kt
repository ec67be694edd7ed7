/*
 * Robolectric tests of the React Native bridge modules for face and fingerprint capture. Both
 * modules come from their packages' createNativeModules, built on a context resumed with a plain
 * host activity, and that activity is where their screens are started. testing.JsMaps builds the
 * JavaScript-style config maps from real config objects. A config converted to a map and back
 * through the Utils converters must therefore equal the original. The with helper then overwrites
 * single fields to check fallbacks. Promise outcomes are read from JsMaps.Answer's resolved and
 * rejection.
 */
package com.dalterio

import android.app.Activity
import android.graphics.Color
import app.capture.CaptureMode
import app.fingerprint.FingerprintConfig
import br.com.dalterio.facesdk.ui.FaceCameraActivity
import br.com.dalterio.fingerprintsdk.ui.FingerprintCameraActivity
import camera.CameraFacing
import camera.CameraSettings
import camera.ImageFormat
import camera.MaskFormat
import capture.HandType
import com.dalterio.facesdkreactnative.FaceSdkReactNativeModule
import com.dalterio.facesdkreactnative.FaceSdkReactNativePackage
import com.dalterio.facesdkreactnative.Utils
import com.dalterio.fingerprintsdkreactnative.FingerprintSdkReactNativeModule
import com.dalterio.fingerprintsdkreactnative.FingerprintSdkReactNativePackage
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import face.options.FaceConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.FaceIconIds
import sdk.FontFamily
import sdk.R
import testing.JsMaps
import com.dalterio.fingerprintsdkreactnative.Utils as FingerprintUtils

@RunWith(RobolectricTestRunner::class)
class ReactNativeBridgesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * onHostResume makes host the context's current activity, so the started screens show up on
     * shadowOf(host).
     */
    private val context = ReactApplicationContext(app).apply { onHostResume(host) }
    /**
     * single() fails unless each package supplies exactly one module.
     */
    private val faceModule = FaceSdkReactNativePackage().createNativeModules(context).single() as FaceSdkReactNativeModule
    private val fingerprintModule = FingerprintSdkReactNativePackage().createNativeModules(context).single() as FingerprintSdkReactNativeModule

    /**
     * Returns a new map with value placed at a dotted path; for example, "mask.frameColor" sets
     * frameColor inside the mask map. Each map along the path is copied into a mutable map and put
     * back into its parent before the loop descends, so the nested maps from toHashMap are
     * replaced rather than edited. A missing intermediate key fails the cast.
     */
    private fun JavaOnlyMap.with(path: String, value: Any): JavaOnlyMap {
        val keys = path.split(".")
        val root = toHashMap()
        var node: MutableMap<String, Any?> = root
        for (key in keys.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = (node[key] as Map<String, Any?>).toMutableMap().also { node[key] = it }
        }
        node[keys.last()] = value
        // The edited tree is rebuilt as a JavaOnlyMap, so the converters read it like bridge
        // input.
        return JsMaps.of(root)
    }

    @Test
    fun everyFieldOfAFaceConfigMapLandsInTheConfig() {
        val config = FaceConfig().also { JsMaps.vary(it, R.drawable.ic_capture) }
        // One font only ships with the SDK.
        config.fontFamily = FontFamily.defaultFont

        // Equality holds only if every varied field survives the trip to a map and back, so a
        // field the converter drops shows up as a mismatch.
        assertEquals(config, Utils.mapToFaceConfig(host, JsMaps.of(config, app)))
    }

    @Test
    fun everyFieldOfAFingerprintConfigMapLandsInTheConfig() {
        val config = FingerprintConfig().also { JsMaps.vary(it, R.drawable.ic_capture) }
        config.fontFamily = FontFamily.defaultFont

        assertEquals(config, FingerprintUtils.mapToDalteRioFingerprintConfig(host, JsMaps.of(config, app)))
    }

    @Test
    fun unknownNamesAndBadColoursFallBack() {
        // The config starts from LOW, so a fallback to MAX cannot be mistaken for the map's own
        // value.
        val face = Utils.mapToFaceConfig(host, JsMaps.of(FaceConfig(resolutionPreset = CameraSettings.LOW), app)
            .with("resolutionPreset", "SUPER").with("lensDirection", "SIDE").with("imageFormat", "GIF")
            .with("mask.type", "STAR").with("mask.frameColor", "not a colour")
            .with("fontFamily", "no_such_font").with("backButton.iconOptions.iconFile", "no_such_icon"))
        // Unknown enum names fall back to fixed defaults instead of failing: SUPER gives MAX, SIDE
        // gives FRONT, GIF gives JPEG and STAR gives FACE. A colour string that won't parse gives
        // white, and unknown font and icon names give the SDK defaults.
        assertEquals(CameraSettings.MAX, face.resolutionPreset)
        assertEquals(CameraFacing.FRONT, face.lensDirection)
        assertEquals(ImageFormat.JPEG, face.imageFormat)
        assertEquals(MaskFormat.FACE, face.mask.type)
        assertEquals(Color.WHITE, face.mask.frameColor)
        assertEquals(FontFamily.defaultFont, face.fontFamily)
        assertEquals(FaceIconIds.backIcon, face.backButton.iconOptions.iconFile)

        val fingerprint = FingerprintUtils.mapToDalteRioFingerprintConfig(host, JsMaps.of(FingerprintConfig(), app)
            .with("captureType", "FEET").with("outputType", "VIDEO").with("overlayColor", "#12")
            .with("backButton.iconOptions.iconFile", "no_such_icon"))
        // The unknown names FEET and VIDEO fall back to THUMBS and ONLY_CAPTURE. The colour "#12"
        // does not parse, so overlayColor keeps the FingerprintConfig default.
        assertEquals(HandType.THUMBS, fingerprint.captureType)
        assertEquals(CaptureMode.ONLY_CAPTURE, fingerprint.outputType)
        assertEquals(FingerprintConfig().overlayColor, fingerprint.overlayColor)
        // The fingerprint icon fallback is drawable ic_back, whereas the face one is
        // FaceIconIds.backIcon.
        assertEquals(R.drawable.ic_back, fingerprint.backButton.iconOptions.iconFile)
    }

    @Test
    fun takeFaceAndTakeFingerprintStartTheirScreensAndResolve() {
        val face = JsMaps.Answer()
        faceModule.takeFace(JsMaps.of(FaceConfig(licenseKey = "customer-key"), app), face)
        // Both calls settle their promises before returning, because the results are read straight
        // away; the fingerprint promise resolves with true.
        assertNotNull(face.resolved)
        assertEquals(FaceCameraActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        val fingerprint = JsMaps.Answer()
        fingerprintModule.takeFingerprint(JsMaps.of(FingerprintConfig(licenseKey = "customer-key"), app), fingerprint)
        assertEquals(true, fingerprint.resolved)
        assertEquals(FingerprintCameraActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun aMissingKeyRejectsAndStartsNothing() {
        val face = JsMaps.Answer()
        // The face map lacks its mask and the fingerprint map lacks its licenseKey.
        faceModule.takeFace(JsMaps.of(JsMaps.of(FaceConfig(), app).toHashMap().apply { remove("mask") }), face)
        val fingerprint = JsMaps.Answer()
        fingerprintModule.takeFingerprint(JsMaps.of(JsMaps.of(FingerprintConfig(), app).toHashMap().apply { remove("licenseKey") }), fingerprint)

        assertNotNull(face.rejection)
        assertNotNull(fingerprint.rejection)
        // A null nextStartedActivity shows that neither rejected call started a screen.
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun recognitionClosesTwiceAndRejectsMalformedTemplates() {
        val start = JsMaps.Answer()
        faceModule.startRecognition("customer-key", start)
        val verify = JsMaps.Answer()
        // "AB=C" is expected to be rejected with the generic verify message, not to crash the
        // module.
        faceModule.verify("AB=C", "AAAA", verify)
        val first = JsMaps.Answer()
        val second = JsMaps.Answer()
        faceModule.closeRecognition(first)
        // A second close also resolves rather than rejecting.
        faceModule.closeRecognition(second)
        // Once closed, verify and extract settle their promises too.
        val closedVerify = JsMaps.Answer()
        faceModule.verify("AAAA", "AAAA", closedVerify)
        val closedExtract = JsMaps.Answer()
        faceModule.extract("AAAA", closedExtract)

        assertNotNull(start.resolved)
        assertEquals("Error when calling verify", verify.rejection)
        assertNotNull(first.resolved)
        assertNotNull(second.resolved)
        assertEquals("Error when calling verify", closedVerify.rejection)
        assertEquals("Error when calling extract", closedExtract.rejection)
    }
}
