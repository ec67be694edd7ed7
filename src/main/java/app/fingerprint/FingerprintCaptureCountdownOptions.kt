package app.fingerprint

import android.graphics.Color

/**
 * Color.parseColor runs each time an instance is built and throws on a malformed string.
 */
data class FingerprintCaptureCountdownOptions(
    /**
     * Controle de visibilidade da animação contadora de captura de digitais.
     */
    var enabled: Boolean = true,

    /**
     * Cor de fundo do contador.
     */
    var backgroundColor: Int = Color.GRAY,

    /**
     * Cor da barra de progresso.
     */
    var progressColor: Int = Color.parseColor("#D6A262"),

    /**
     * Cor do texto.
     */
    var textColor: Int = Color.WHITE
)
