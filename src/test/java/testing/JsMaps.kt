/*
 * Converts config objects into React Native maps and alters them in place, both by reflecting over
 * the object's instance fields. map and vary use the same field rules: iconFile and fontFamily
 * hold resource ids, names ending in Color hold Ints, and any value no rule matches is treated as
 * a nested config and walked recursively. of wraps map's result in a JavaOnlyMap, and the nested
 * maps stay plain Kotlin maps inside it. Answer implements Promise by storing either the resolved
 * value or the rejection's code, message or throwable text.
 */
package testing

import android.content.Context
import android.util.Size
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.lang.reflect.Modifier

/** Configs as JavaScript sends them: numbers as doubles, enums by name, colours as #AARRGGBB, resources by name. */
object JsMaps {
    /**
     * Keeps only instance fields, so the static fields are skipped. getDeclaredFields returns the
     * fields in no set order, so keys and recursion follow no fixed sequence. The fields are made
     * accessible so that the private backing fields of Kotlin properties can be read and written.
     */
    private fun fields(config: Any) = config.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.onEach { it.isAccessible = true }

    private fun isResource(name: String) = name == "iconFile" || name == "fontFamily"

    fun of(config: Any, context: Context): JavaOnlyMap = of(map(config, context))

    /**
     * Flattens the entries into alternating key and value arguments, which is the form
     * JavaOnlyMap.of takes: {a=1.0, b="x"} becomes of("a", 1.0, "b", "x").
     */
    fun of(map: Map<String, Any?>): JavaOnlyMap = JavaOnlyMap.of(*map.flatMap { listOf(it.key, it.value) }.toTypedArray())

    /**
     * The branches are tried in order, so the resource and Color fields are converted before the
     * Number branch would turn their Int into a double.
     */
    private fun map(config: Any, context: Context): Map<String, Any> = fields(config).associate { field ->
        val value = field.get(config)
        // A label's text is its content on the JavaScript side.
        (if (field.name == "text") "content" else field.name) to when {
            // The field holds a resource id, and the map carries its entry name, which is the name
            // after the type in R.drawable.<name>.
            isResource(field.name) -> context.resources.getResourceEntryName(value as Int)
            // A negative Int is printed as its unsigned hex value, so 0xFF00FF00 gives
            // "#FF00FF00".
            field.name.endsWith("Color") -> "#%08X".format(value as Int)
            // Every other number becomes a double, as JavaScript has one number type, so an Int 3
            // gives 3.0.
            value is Number -> value.toDouble()
            value is Enum<*> -> value.name
            // Each side of a Size becomes a double, so 640x480 gives {width=640.0, height=480.0}.
            value is Size -> mapOf("width" to value.width.toDouble(), "height" to value.height.toDouble())
            value is String || value is Boolean -> value
            else -> map(value, context)
        }
    }

    /** Changes every field of the config that a JavaScript map can carry; resources become other. */
    fun vary(config: Any, other: Int) {
        // Uses the same branch order and field rules as map, so every field that map emits gets a
        // new value.
        for (field in fields(config)) {
            val value = field.get(config)
            when {
                // other must be an id that getResourceEntryName can resolve, because map looks
                // resources up by id.
                isResource(field.name) -> field.set(config, other)
                // The XOR leaves the top (alpha) byte unchanged and flips bits in the other three
                // bytes, so 0xFF000000 becomes 0xFF102030.
                field.name.endsWith("Color") -> field.set(config, (value as Int) xor 0x00102030)
                value is Boolean -> field.set(config, !value)
                value is Int -> field.set(config, value + 1)
                value is Long -> field.set(config, value + 1)
                value is Float -> field.set(config, value + 0.25f)
                value is String -> field.set(config, "$value!")
                // Moves to the next constant and wraps at the end, so the last constant of a
                // three-constant enum becomes the first, and a one-constant enum stays the same.
                value is Enum<*> -> field.set(config, value.javaClass.enumConstants.let { it[(value.ordinal + 1) % it.size] })
                value is Size -> field.set(config, Size(value.width + 1, value.height + 1))
                else -> vary(value, other)
            }
        }
    }

    /** A promise that keeps how it was settled. */
    class Answer : Promise {
        /**
         * A null resolution is stored as the string "null", so it differs from "never resolved",
         * which leaves this field null.
         */
        var resolved: Any? = null
        /**
         * Holds the code where one is given, and otherwise the throwable's toString or the
         * message. Each rejection overwrites the previous one.
         */
        var rejection: String? = null

        override fun resolve(value: Any?) { resolved = value ?: "null" }
        override fun reject(code: String, message: String?) { rejection = code }
        override fun reject(code: String, throwable: Throwable?) { rejection = code }
        override fun reject(code: String, message: String?, throwable: Throwable?) { rejection = code }
        override fun reject(throwable: Throwable) { rejection = throwable.toString() }
        override fun reject(throwable: Throwable, userInfo: WritableMap) { rejection = throwable.toString() }
        override fun reject(code: String, userInfo: WritableMap) { rejection = code }
        override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap?) { rejection = code }
        override fun reject(code: String, message: String?, userInfo: WritableMap) { rejection = code }
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) { rejection = code }
        @Deprecated("As the interface")
        override fun reject(message: String) { rejection = message }
    }
}
