/*
 * Checks that FacePositionChecker sorts one synthetic 240x320 frame into a FaceCheckResult by face
 * count, face area and centre offset. Each case goes through check(), which builds a fresh
 * checker, runs initialize, detectFace and release in that order, and blocks until the listener
 * has delivered exactly the result it then returns.
 */
package app.facecheck

import app.facecheck.FacePositionChecker.FaceCheckResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.Faces
import testing.Faces.Face
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class FacePositionCheckerTest {
    /**
     * Written by the listener and polled by check() under the same lock; each check() removes the
     * result it waited for, so the next call starts from an empty list.
     */
    private val results = mutableListOf<FaceCheckResult>()

    private fun check(vararg faces: Face, allowMultipleFaces: Boolean = false): FaceCheckResult {
        val checker = FacePositionChecker(RuntimeEnvironment.getApplication(), 0.5f, allowMultipleFaces,
            object : FacePositionChecker.FaceCheckListener {
                override fun onFaceChecked(result: FaceCheckResult) { synchronized(results) { results += result } }
            })
        checker.initialize()
        // Face takes a centre and half-sizes, so Face(120, 160, 55, 70) spans 110x140 around the
        // frame's centre.
        checker.detectFace(Faces.frame(*faces))
        waitUntil { synchronized(results) { results.isNotEmpty() } }
        checker.release()
        return results.removeAt(0)
    }

    @Test
    fun aCentredFaceOfAFifthOfTheFrameIsOk() {
        // 110x140 in 240x320: 0.20 of the frame.
        assertEquals(FaceCheckResult.OK, check(Face(120, 160, 55, 70)))
    }

    @Test
    fun areaOutsideFifteenToThirtyPercentIsTooFarOrTooClose() {
        // 100x110 is 0.143 of the frame, 100x120 0.156; 130x180 is 0.305, 130x170 0.288.
        assertEquals(FaceCheckResult.TOO_FAR, check(Face(120, 160, 50, 55)))
        assertEquals(FaceCheckResult.OK, check(Face(120, 160, 50, 60)))
        assertEquals(FaceCheckResult.TOO_CLOSE, check(Face(120, 160, 65, 90)))
        assertEquals(FaceCheckResult.OK, check(Face(120, 160, 65, 85)))
    }

    @Test
    fun offsetsBeyondFivePercentTellTheLargerDirection() {
        // 5% is 12 px across and 16 px down.
        assertEquals(FaceCheckResult.OK, check(Face(130, 174, 55, 70)))
        assertEquals(FaceCheckResult.TOO_RIGHT, check(Face(136, 160, 55, 70)))
        assertEquals(FaceCheckResult.TOO_LEFT, check(Face(104, 160, 55, 70)))
        assertEquals(FaceCheckResult.TOO_DOWN, check(Face(120, 180, 55, 70)))
        // Here x is off by only 6 px while y is 20 px above the centre, so only the vertical
        // direction is reported.
        assertEquals(FaceCheckResult.TOO_UP, check(Face(126, 140, 55, 70)))
    }

    @Test
    fun noFaceAndSeveralFaces() {
        assertEquals(FaceCheckResult.NO_DETECTION, check())
        // Each face is 80x100, about 0.10 of the frame, which is why the allowed case below gives
        // TOO_FAR.
        assertEquals(FaceCheckResult.MULTIPLE_DETECTIONS, check(Face(60, 100, 40, 50), Face(180, 220, 40, 50)))
        // With several faces allowed, the first one found decides.
        assertEquals(FaceCheckResult.TOO_FAR, check(Face(60, 100, 40, 50), Face(180, 220, 40, 50), allowMultipleFaces = true))
    }
}
