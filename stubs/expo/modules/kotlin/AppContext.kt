// Stand-in for Expo's module runtime, which can't run here: what the host hands a module.
package expo.modules.kotlin

import android.content.Context

/** The app's Context as [reactContext], or none, and the way back to the host's event listener. */
class AppContext(val reactContext: Context?, internal val emit: (String, Map<String, Any?>) -> Unit)
