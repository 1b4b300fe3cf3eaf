/*
 * Runs the overlay module under Robolectric and prints what a host would see instead of asserting.
 * A ModuleHost wraps the module with the test Application and prints each declared event. Calls go
 * through it by name in order: permission check, settings screen, grant, show, then the ticker.
 * The main looper is idled by hand between calls, because nothing posted to the main thread runs
 * until it is idled.
 */
package expo.modules.offeroverlay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import expo.modules.kotlin.ModuleHost
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The host's part, with Robolectric as Android: creates the module, gives it the app, prints its
 * events and calls it as the app's JS would. Run: mvn -B test -Dtest=OfferOverlayExample
 */
@RunWith(RobolectricTestRunner::class)
class OfferOverlayExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val looper = shadowOf(Looper.getMainLooper())
    // The app's own launcher activity, which "openApp" and "Ver detalhes" bring to the front.
    val launcher = ComponentName(app, "com.example.delivery.MainActivity")
    // Without an activity carrying the MAIN/LAUNCHER filter, the package manager finds no launch
    // target, so "Ver detalhes" and openApp would start nothing.
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    )
    val js = ModuleHost(OfferOverlayModule(), app) { name, body -> println("event $name $body") }

    println("canDrawOverlays: ${js.call("canDrawOverlays")}")
    js.call("openOverlaySettings")
    val settings = shadowOf(app).nextStartedActivity
    println("started: ${settings.action} ${settings.dataString} flags=0x${Integer.toHexString(settings.flags)}")
    // The permission is granted only after the settings call, so the first canDrawOverlays prints
    // false and the later show is allowed.
    ShadowSettings.setCanDrawOverlays(true)

    val offer = mapOf(
      "offerId" to "offer-42", "price" to "R$ 18,90", "pharmacyName" to "Farmácia Central",
      "pharmacyAddress" to "Av. Paulista, 1000", "dropoffAddress" to "Rua Augusta, 250",
      "distance" to "2,4 km", "secondsLeft" to 5
    )
    println("show: ${js.call("show", offer)}")
    looper.idle()
    val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
    windows.views.forEach { println("card: ${texts(it)}") }
    // Six seconds runs past the 5-second countdown, so the card should be gone by the next print.
    looper.idleFor(Duration.ofSeconds(6))
    println("cards left: ${windows.views.size}")

    js.call("startTicker", 3000)
    // At a 3000 ms interval, ten seconds give three onTick prints; after stopTicker, the next ten
    // seconds print none.
    looper.idleFor(Duration.ofSeconds(10))
    js.call("stopTicker")
    looper.idleFor(Duration.ofSeconds(10))
    println("ticker stopped")
  }

  /**
   * Walks the view tree depth-first, with children in index order, so the texts print in layout
   * order.
   */
  private fun texts(view: View): List<CharSequence> = when (view) {
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    is TextView -> listOf(view.text)
    else -> emptyList()
  }
}
