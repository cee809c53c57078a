// Stand-in for the Flutter host activity (the Flutter engine is not rebuilt here): it makes the
// engine's messenger, the one channel registry of messaging.ChannelMessenger, and hands it to
// configureFlutterEngine, where the app registers its channels.
package ui

import android.app.Activity
import android.os.Bundle
import messaging.ChannelMessenger

open class NavHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(ChannelMessenger.shared())
    }

    open fun configureFlutterEngine(messenger: Any) {}
}
