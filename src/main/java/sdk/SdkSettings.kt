package sdk

import face.FaceCallback
import face.options.FaceConfig

/**
 * The face capture's config and callback, set by Face.takeFace before the capture activity starts.
 */
object SdkSettings {
    var config: FaceConfig = FaceConfig()

    lateinit var callback: FaceCallback
}
