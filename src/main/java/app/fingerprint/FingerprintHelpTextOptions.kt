package app.fingerprint

import android.graphics.Color

/**
 * messages is val, but its fields are var, so the texts can still be changed in place.
 */
data class FingerprintHelpTextOptions(
    /**
     * Controle de visibilidade do texto de ajuda para posicionamento das digitais.
     */
    var enabled: Boolean = true,

    /**
     * Mensagens específicas para a ajuda de digitais.
     */
    val messages: FingerprintHelpTextMessages = FingerprintHelpTextMessages(),

    /**
     * Cor do texto da mensagem de ajuda.
     */
    var textColor: Int = Color.WHITE,

    /**
     * Tamanho da fonte da mensagem de ajuda.
     */
    var textSize: Int = 14
)
