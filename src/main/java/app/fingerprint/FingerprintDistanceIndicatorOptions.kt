package app.fingerprint

import android.graphics.Color

/**
 * The selected bar and the arrow share the same default color. The texts default to Portuguese
 * labels for too close and too far.
 */
data class FingerprintDistanceIndicatorOptions(
    /**
     * Controle de visibilidade do indicador de distância.
     */
    var enabled: Boolean = true,

    /**
     * Cor da barra indicadora de distância selecionada.
     */
    var selectedBarColor: Int = Color.parseColor("#D6A262"),

    /**
     * Cor da barra indicadora de distância não selecionada.
     */
    var unselectedBarColor: Int = Color.WHITE,

    /**
     * Cor da seta do indicador de distância.
     */
    var arrowColor: Int = Color.parseColor("#D6A262"),

    /**
     * Configurações para o texto de afaste as mãos do celular.
     */
    val tooCloseText: TextOptions = TextOptions(
        text = "Muito perto"
    ),

    /**
     * Configurações para o texto de aproxime as mãos do celular.
     */
    val tooFarText: TextOptions = TextOptions(
        text = "Muito longe"
    ),
)
