package app.fingerprint

import android.graphics.Color
import app.capture.CaptureMode
import capture.HandType
import sdk.FontFamily

/**
 * A configuração `FingerprintConfig` abrange um conjunto de opções de customização e configuração para a captura de digitais.
 * Desenvolvedores podem ajustar visualmente a interface de captura e definir o tempo para a captura de digitais, tudo através
 * das opções disponibilizadas por esta configuração. Ela também é utilizada para passar a chave de licença.
 * Cada componente, como a cor da barra de progresso do cronômetro de captura ou as mensagens de texto para captura de mãos específicas,
 * pode ser personalizado.
 *
 * @property captureCountdown Opções para a customização da animação de contagem de captura, estas são opções da interface do contador de tempo.
 * @property backButton Opções para a customização do botão "Voltar" e sua visibilidade.
 * @property helpText Opções para a customização do texto de ajuda, este é o texto que é exibido na hora da captura para auxiliar o usuário a posicionar os dedos de forma correta.
 * @property fingerEllipse Opções para a customização da elipse dos dedos, esta é a elipse que é exibida na hora da captura para auxiliar o usuário a posicionar os dedos de forma correta.
 * @property licenseKey Chave de licença a ser usada na captura.
 * @property numberFingersToCapture Número de digitais que serão capturadas.
 * @property timeToCapture Tempo para finalizar a captura.
 * @property fontFamily Família de fontes para customizar a tipografia da interface de usuário.
 * @property overlayColor Cor da sobreposição da interface de usuário.
 * @property captureType Tipo de captura.
 * @property outputType Tipo de saída da captura.
 */
data class FingerprintConfig(
    /**
     * Chave de licença a ser usada na captura.
     */
    var licenseKey: String = String(),

    /**
     * Número de digitais que serão capturadas.
     */
    var numberFingersToCapture: Int = 4,

    /**
     * Família de fontes para customizar a tipografia da interface de usuário.
     */
    var fontFamily: Int = FontFamily.defaultFont,

    /**
     * Cor da sobreposição da interface de usuário.
     */
    var overlayColor: Int = Color.parseColor("#80000000"),

    /**
     * Tempo para finalizar a captura.
     */
    var timeToCapture: Int = 5,

    /**
     * Tipo de captura.
     */
    var captureType: HandType = HandType.LEFT_HAND_FINGERS,

    /**
     * Tipo de saída da captura.
     */
    var outputType: CaptureMode = CaptureMode.CAPTURE_AND_SEGMENTATION,

    /**
     * Opções para a customização da animação de contagem de captura, estas são opções da interface do contador de tempo.
     */
    val captureCountdown: FingerprintCaptureCountdownOptions = FingerprintCaptureCountdownOptions(),

    /**
     * Opções para a customização do botão "Voltar" e sua visibilidade.
     */
    val backButton: FingerprintButtonOptions = FingerprintButtonOptions(
        labelOptions = TextOptions(
            enabled = false,
            text = "Voltar"
        )
    ),

    /**
     * Opções para a customização do texto de ajuda, este é o texto que é exibido na hora da captura para auxiliar o usuário a posicionar os dedos de forma correta.
     */
    val helpText: FingerprintHelpTextOptions = FingerprintHelpTextOptions(),

    /**
     * Opções para a customização da elipse dos dedos, esta é a elipse que é exibida na hora da captura para auxiliar o usuário a posicionar os dedos de forma correta.
     */
    val fingerEllipse: FingerprintFingerEllipseOptions = FingerprintFingerEllipseOptions(),

    /**
     * Opções para a customização do indicador de distância, esta é a barra e as mensagens de muito perto e muito longe, que serão exibidas na hora da captura.
     */
    val distanceIndicator: FingerprintDistanceIndicatorOptions = FingerprintDistanceIndicatorOptions()

)
