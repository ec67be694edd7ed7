package app.fingerprint

import android.graphics.Color
import android.util.Size
import sdk.IconFiles

/**
 * The default 32 by 32 icon is smaller than the 56 by 56 default button size.
 */
data class FingerprintIconOptions(
    /**
     * Controle de visibilidade do ícone.
     */
    var enabled: Boolean = true,

    /**
     * Arquivo de ícone específico para ser usado.
     */
    var iconFile: Int = IconFiles.DEFAULT,

    /**
     * Cor do ícone.
     */
    var iconColor: Int = Color.WHITE,

    /**
     * Tamanho do ícone.
     */
    var iconSize: Size = Size(32, 32)
)
