package app.fingerprint

/**
 * Each default message contains a newline, so it is shown as two lines.
 */
data class FingerprintHelpTextMessages(
    /**
     * Mensagem de ajuda para mão esquerda.
     */
    var leftHandMessage: String = "Encaixe a mão esquerda (sem o polegar)\naté o marcador ficar centralizado.",

    /**
     * Mensagem de ajuda para mão direita.
     */
    var rightHandMessage: String = "Encaixe a mão direita (sem o polegar)\naté o marcador ficar centralizado.",

    /**
     * Mensagem de ajuda para polegares.
     */
    var thumbsMessage: String = "Encaixe os polegares\naté o marcador ficar centralizado."
)
