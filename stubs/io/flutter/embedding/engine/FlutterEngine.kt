// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine, the host that runs the Dart
// side: it holds the messenger and the plugin registry. No Dart runs here.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(context.applicationContext)

    /** The route Dart starts on; FlutterActivity sets it from a deep link. */
    var initialRoute = "/"

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    inner class Plugins(private val context: Context) {
        private val attached = LinkedHashMap<Class<*>, FlutterPlugin>()
        private val binding get() =
            FlutterPlugin.FlutterPluginBinding(context, this@FlutterEngine, dartExecutor.binaryMessenger)

        /** Attaches the plugin; a second plugin of the same class is ignored. */
        fun add(plugin: FlutterPlugin) {
            if (attached.containsKey(plugin.javaClass)) return
            attached[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(binding)
        }

        fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = attached[pluginClass]

        /**
         * Destroying the engine here only detaches plugins, whereas Flutter's engine also detaches
         * its Dart executor and releases native resources.
         */
        internal fun removeAll() {
            val all = attached.values.toList()
            attached.clear()
            all.forEach { it.onDetachedFromEngine(binding) }
        }
    }

    /** Detaches every plugin. */
    fun destroy() = plugins.removeAll()
}
