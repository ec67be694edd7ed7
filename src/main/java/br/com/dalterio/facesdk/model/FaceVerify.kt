package br.com.dalterio.facesdk.model

/**
 * A comparison of two face templates: the score, and whether it reaches the match threshold.
 */
data class FaceVerify(val isGenuine: Boolean, val score: Float)
