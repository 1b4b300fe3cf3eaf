/*
 * Checks the overlay module through a ModuleHost under Robolectric, with a fresh host and event
 * list for each test. Every call idles the paused main looper once so posted work lands before the
 * assertions. Longer idleFor steps drive the card countdown and the ticker in simulated time.
 * Overlay permission, keyguard state and the launcher activity are set through shadows before the
 * call that depends on them. Cards are read back from the shadow window manager and searched by
 * walking their view trees.
 */
package expo.modules.offeroverlay

import android.app.Application
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import expo.modules.kotlin.ModuleHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OfferOverlayModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Records each event the host lets through, as name and body, in order; tests compare it whole,
   * so any extra event fails them.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  private val host = ModuleHost(OfferOverlayModule(), app) { name, body -> events += name to body }
  private val offer = mapOf(
    "offerId" to "o1", "price" to "R$ 12,50", "pharmacyName" to "Farmácia Sul",
    "pharmacyAddress" to "Rua A, 10", "dropoffAddress" to "Rua B, 20", "distance" to "1,2 km", "secondsLeft" to 15
  )

  private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Idling zero milliseconds runs work already due on the main looper, so a call's posted effects,
   * such as an added or removed card, are visible as soon as it returns.
   */
  private fun call(name: String, vararg args: Any?) = host.call(name, *args).also { idleFor(0) }

  private fun cards(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

  /**
   * Returns the view itself first, then each child's subtree in index order; the positional checks
   * on texts rely on that order.
   */
  private fun all(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

  private fun texts(view: View) = all(view).filterIsInstance<TextView>().map { it.text.toString() }

  /**
   * Matches by substring and takes the first hit, so "Aceitando" still finds the relabelled
   * button; it throws if nothing matches.
   */
  private fun find(view: View, label: String) = all(view).filterIsInstance<TextView>().first { it.text.contains(label) }

  /**
   * openApp and the details action need a MAIN/LAUNCHER activity to resolve, so tests that check a
   * started launcher call this first.
   */
  private fun registerLauncher() {
    val launcher = ComponentName(app, "com.example.MainActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    )
  }

  @Test
  fun registersNameEventsAndFunctions() {
    assertEquals("OfferOverlay", host.definition.name)
    assertEquals(setOf("onOverlayAction", "onTick"), host.definition.events)
    assertEquals(
      setOf("canDrawOverlays", "openOverlaySettings", "show", "hide", "openApp", "startTicker", "stopTicker"),
      host.definition.functions.keys
    )
  }

  @Test
  fun canDrawOverlaysFollowsPermissionAndNeedsReactContext() {
    assertEquals(false, call("canDrawOverlays"))
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, call("canDrawOverlays"))
    // A host built with a null context makes the call throw IllegalStateException rather than
    // return false.
    assertThrows(IllegalStateException::class.java) { ModuleHost(OfferOverlayModule(), null).call("canDrawOverlays") }
  }

  @Test
  fun openOverlaySettingsStartsThePermissionScreen() {
    call("openOverlaySettings")
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
    assertEquals("package:${app.packageName}", intent.dataString)
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun showIsRefusedWithoutPermissionOrWhenLocked() {
    assertEquals(false, call("show", offer))
    ShadowSettings.setCanDrawOverlays(true)
    // Permission alone is not enough: a locked keyguard also makes show return false without
    // adding a window.
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    assertEquals(false, call("show", offer))
    assertTrue(cards().isEmpty())
  }

  @Test
  fun showDrawsTheCardVibratesCountsDownAndExpires() {
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, call("show", offer))
    val card = cards().single()
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (card.layoutParams as WindowManager.LayoutParams).type)
    assertEquals(
      listOf("NOVA CORRIDA", "15s", "⤢  Ver detalhes", "R$ 12,50", "Valor da entrega", "Coleta",
        "Farmácia Sul · 1,2 km", "Rua A, 10", "Entrega", "Rua B, 20", "Recusar", "Aceitar"),
      texts(card)
    )
    // Android vibration patterns alternate off and on durations, starting with off, so this is no
    // delay, then three 400 ms buzzes separated by 200 ms pauses.
    assertEquals(listOf(0L, 400, 200, 400, 200, 400), shadowOf(app.getSystemService(Vibrator::class.java)).pattern.toList())

    idleFor(7_500)
    // Index 1 is the countdown label: 15 s minus the 7.5 s idled leaves 7.5 s, which the label
    // shows as 8s.
    assertEquals("8s", texts(card)[1])
    // At the halfway point the progress bar is checked near 500, with a tolerance of 20.
    assertEquals(500.0, all(card).filterIsInstance<ProgressBar>().single().progress.toDouble(), 20.0)
    // 7.5 s plus 7.3 s is 14.8 s, still before expiry; the next 300 ms reaches 15.1 s, so the
    // expired event lands between those two times and also removes the card.
    idleFor(7_300)
    assertTrue(events.isEmpty())
    idleFor(300)
    assertEquals(listOf("onOverlayAction" to mapOf("action" to "expired", "offerId" to "o1")), events)
    assertTrue(cards().isEmpty())
  }

  @Test
  fun showDefaultsAndLimits() {
    ShadowSettings.setCanDrawOverlays(true)
    // With no secondsLeft the countdown is 30 s, and a blank distance leaves the pharmacy name
    // shown on its own, without the separator.
    call("show", mapOf("offerId" to "a", "pharmacyName" to "Farmácia Sul", "distance" to " "))
    assertEquals("30s", texts(cards().single())[1])
    assertTrue("Farmácia Sul" in texts(cards().single()))
    // A second show replaces the first card, and counts at least 1 s.
    call("show", mapOf("offerId" to "b", "secondsLeft" to 0.4))
    // 0.4 s is raised to the 1 s minimum; the replaced card "a" sends no event, as the single "b"
    // event below shows.
    assertEquals("1s", texts(cards().single())[1])
    // Expiry comes between 0.9 and 1.1 s after the second show.
    idleFor(900)
    assertTrue(events.isEmpty())
    idleFor(200)
    assertEquals("b", events.single().second["offerId"])
  }

  @Test
  fun acceptDisablesButtonsAndKeepsTheCard() {
    ShadowSettings.setCanDrawOverlays(true)
    call("show", offer)
    val card = cards().single()
    // Accepting sends the accept event at once but leaves the card up, relabelled and with both
    // buttons disabled.
    find(card, "Aceitar").performClick()
    assertEquals("Aceitando…", texts(card).last())
    assertFalse(find(card, "Aceitando").isEnabled)
    assertFalse(find(card, "Recusar").isEnabled)
    assertEquals(listOf("onOverlayAction" to mapOf("action" to "accept", "offerId" to "o1")), events)
    assertEquals(1, cards().size)
  }

  @Test
  fun declineAndDetailsRemoveTheCard() {
    ShadowSettings.setCanDrawOverlays(true)
    registerLauncher()
    call("show", offer)
    find(cards().single(), "Recusar").performClick()
    assertTrue(cards().isEmpty())
    call("show", offer)
    // Decline and details both remove the card; details also brings the launcher activity to the
    // front.
    find(cards().single(), "Ver detalhes").performClick()
    assertTrue(cards().isEmpty())
    assertEquals(listOf("decline", "expand"), events.map { it.second["action"] })
    assertEquals("com.example.MainActivity", shadowOf(app).nextStartedActivity.component!!.className)
  }

  @Test
  fun hideRemovesTheCardAndStopsTheCountdown() {
    ShadowSettings.setCanDrawOverlays(true)
    call("show", offer)
    call("hide")
    assertTrue(cards().isEmpty())
    // A second hide with no card must not throw, and the 20 s idle shows the countdown was
    // cancelled, not only hidden.
    call("hide")
    idleFor(20_000)
    assertTrue(events.isEmpty())
  }

  @Test
  fun openAppBringsTheLauncherToFront() {
    call("openApp")
    // With no launcher activity registered, openApp starts nothing.
    assertNull(shadowOf(app).nextStartedActivity)
    registerLauncher()
    call("openApp")
    val intent = shadowOf(app).nextStartedActivity
    assertEquals("com.example.MainActivity", intent.component!!.className)
    val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    // Masking with the three flags checks that each one is set while allowing any others.
    assertEquals(flags, intent.flags and flags)
  }

  @Test
  fun tickerTicksAtLeastEveryThreeSecondsUntilStopped() {
    // A 1000 ms request still waits 3000 ms: there is nothing at 2999 ms and one onTick at 3000
    // ms.
    call("startTicker", 1000.0)
    idleFor(2_999)
    assertTrue(events.isEmpty())
    idleFor(1)
    assertEquals(listOf("onTick"), events.map { it.first })
    // A new start replaces the old ticker.
    call("startTicker", 5000)
    idleFor(4_999)
    assertEquals(1, events.size)
    idleFor(1)
    assertEquals(2, events.size)
    call("stopTicker")
    // No tick arrives in the 20 s after stopTicker.
    idleFor(20_000)
    assertEquals(2, events.size)
  }

  @Test
  fun destroyClearsCardAndTicker() {
    ShadowSettings.setCanDrawOverlays(true)
    call("show", offer)
    call("startTicker", 3000)
    // destroy runs the module's OnDestroy handlers; afterwards no card remains, and a full minute
    // passes with neither an expiry nor a tick event.
    host.destroy()
    idleFor(0)
    assertTrue(cards().isEmpty())
    idleFor(60_000)
    assertTrue(events.isEmpty())
  }
}
