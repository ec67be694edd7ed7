/*
 * Stand-in for MediaPipe Tasks' detection container (not served by any registry here).
 */
package com.google.mediapipe.tasks.components.containers

import android.graphics.RectF

/**
 * score has no counterpart in MediaPipe's Detection, which gives its scores through categories().
 */
class Detection internal constructor(private val boundingBox: RectF, val score: Float) {
    fun boundingBox() = boundingBox
}
