/*
 * Builds Handlers for a Looper, preferring async handlers whose messages are not held back by
 * synchronization barriers, and wraps them as MainHandlerDispatcher instances. mainDispatcher is
 * built once for the main looper; if building it throws, the value is null and class
 * initialization still succeeds.
 */
package app.mainthread

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal class MainThreadHandler {
    companion object {
        val mainDispatcher: MainHandlerDispatcher? = runCatching {
            HandlerDispatcher(createHandler(Looper.getMainLooper(), true))
        }.getOrNull()

        @Volatile
        private var choreographer: Choreographer? = null

        /**
         * With async false, or when the hidden constructor is missing below API 28, this returns a
         * plain Handler. On API 28 and later it calls the static createAsync through reflection.
         * Other reflection exceptions are not caught here.
         */
        @SuppressLint("DiscouragedPrivateApi")
        fun createHandler(looper: Looper, async: Boolean): Handler {
            if (async) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val factory = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    return factory.invoke(null, looper) as Handler
                } else {
                    try {
                        val constructor = Handler::class.java.getDeclaredConstructor(
                            Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
                        )
                        return constructor.newInstance(looper, null, true)
                    } catch (ignored: NoSuchMethodException) {
                        // Hidden constructor absent. Fall back to non-async constructor.
                    }
                }
            }
            return Handler(looper)
        }

        /**
         * The name defaults to null and is passed to HandlerDispatcher unchanged.
         */
        internal fun createDispatcher(handler: Handler, name: String? = null): MainHandlerDispatcher {
            return HandlerDispatcher(handler, name)
        }
    }
}
