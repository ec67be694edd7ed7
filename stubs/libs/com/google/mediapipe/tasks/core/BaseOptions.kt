/*
 * Stand-in for MediaPipe Tasks' core options and listeners (not served by any registry here): only
 * the members the face screens call. The stand-in detector needs no model file.
 */
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val delegate: Delegate?, val modelAssetPath: String?) {
    class Builder {
        private var delegate: Delegate? = null
        private var modelAssetPath: String? = null

        fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }

        fun setModelAssetPath(path: String) = apply { modelAssetPath = path }

        fun build() = BaseOptions(delegate, modelAssetPath)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * Has only CPU, whereas MediaPipe's Delegate also has GPU.
 */
enum class Delegate { CPU }

interface OutputHandler {
    fun interface ResultListener<OutputT, InputT> {
        fun run(result: OutputT, input: InputT)
    }
}

fun interface ErrorListener {
    fun onError(e: RuntimeException)
}
