package app.fingerprint

import android.graphics.Color

/**
 * The leading 80 in the default color is alpha, about half opacity.
 */
data class FingerprintFingerEllipseOptions(
    /**
     * Controle de visibilidade da elipse.
     */
    var enabled: Boolean = true,

    /**
     * Cor da elipse.
     */
    var ellipseColor: Int = Color.parseColor("#80D6A262")
)
