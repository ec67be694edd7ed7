package app.fingerprint

import android.graphics.Color
import android.util.Size

/**
 * Colors are ARGB ints as android.graphics.Color returns. The fields are var, so one instance
 * shared by several configs changes for all of them.
 */
data class FingerprintButtonOptions(
    /**
     * Controle de visibilidade do botão.
     */
    var enabled: Boolean = true,

    /**
     * Cor de fundo do botão.
     */
    var backgroundColor: Int = Color.TRANSPARENT,

    /**
     * Espaçamento dentro do botão.
     */
    var buttonPadding: Int = 0,

    /**
     * Tamanho do botão.
     */
    var buttonSize: Size = Size(56, 56),

    /**
     * Opções de ícones para o botão.
     */
    val iconOptions: FingerprintIconOptions = FingerprintIconOptions(),

    /**
     * Configurações para o texto do botão.
     */
    val labelOptions: TextOptions = TextOptions()
)
