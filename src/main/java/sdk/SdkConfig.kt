package sdk

import app.fingerprint.FingerprintConfig
import app.fingerprint.FingerprintListener

/**
 * The fingerprint capture's config and listener, set by Fingerprint.takeFingerprint before the
 * capture activity starts.
 */
object SdkConfig {
    var options: FingerprintConfig = FingerprintConfig()

    lateinit var callback: FingerprintListener
}
