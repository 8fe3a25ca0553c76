// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: an Activity that creates
// its FlutterEngine in onCreate, lets configureFlutterEngine register plugins, and destroys the
// engine in onDestroy. Nothing is drawn.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        if (shouldHandleDeeplinking()) intent?.data?.path?.let { engine.initialRoute = it }
        configureFlutterEngine(engine)
    }

    /** Registers the app's generated plugins, found by name as Flutter's host does. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // If GeneratedPluginRegistrant is missing, this call throws, whereas Flutter's own
        // registration catches the failure and logs it.
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, flutterEngine)
    }

    open fun shouldHandleDeeplinking(): Boolean = true

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
