package expo.modules.offeroverlay

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OfferOverlayModule : Module() {
  /**
   * Every view, countdown and ticker change is posted to this main-looper handler, so the overlay,
   * countdown and ticker fields are only read and written on the main thread.
   */
  private val main = Handler(Looper.getMainLooper())

  /**
   * Contexto da aplicação; lança se o React context não estiver disponível.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext
      ?: throw IllegalStateException("React context indisponivel")

  /**
   * The root view currently attached to the WindowManager, or null when no card is on screen. Hide
   * clears it before removing the view, so a second hide does nothing.
   */
  private var overlay: View? = null
  /**
   * Kept so hide can cancel the pending countdown tick before the card is removed.
   */
  private var countdown: Runnable? = null
  /**
   * Only one ticker chain exists at a time. A new startTicker stops the previous one first.
   */
  private var ticker: Runnable? = null

  override fun definition() = ModuleDefinition {
    Name("OfferOverlay")

    Events("onOverlayAction", "onTick")

    /** Já temos a permissão "acima de outros apps"? */
    Function("canDrawOverlays") { Settings.canDrawOverlays(context) }

    /** Abre a tela do sistema onde essa permissão é concedida. */
    Function("openOverlaySettings") {
      // The intent points the system overlay-permission screen at this package.
      // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
      // context, not from an Activity.
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}")
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }

    /**
     * Exibe o card. Retorna false sem a permissão ou com a tela bloqueada.
     */
    Function("show") { payload: OfferPayload ->
      // Só exibe com a permissão concedida e a tela destravada.
      val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
      // These checks run on the calling thread, and true is returned before the view is added.
      // Show rechecks the permission on the main thread and can still silently skip.
      if (!Settings.canDrawOverlays(context) || keyguard.isKeyguardLocked) return@Function false
      main.post { show(payload) }
      true
    }

    Function("hide") { main.post { hide() } }

    /** Traz o app para a frente. */
    Function("openApp") { openApp() }

    /**
     * Emite "onTick" periodicamente para o JS, com intervalo mínimo de 3s.
     */
    Function("startTicker") { intervalMs: Int ->
      main.post { startTicker(intervalMs.toLong().coerceAtLeast(3000)) }
    }

    Function("stopTicker") { main.post { stopTicker() } }

    // Removes any card and stops ticking when the module is destroyed, so no view or
    // self-reposting runnable outlives it.
    OnDestroy { main.post { hide(); stopTicker() } }
  }

  // ---------------------------------------------------------------------------

  private fun startTicker(intervalMs: Long) {
    // Stopping first means repeated startTicker calls replace the interval instead of stacking
    // parallel chains.
    stopTicker()
    // Reagenda a si mesmo até stopTicker ser chamado.
    val runnable = object : Runnable {
      override fun run() {
        sendEvent("onTick", mapOf("at" to System.currentTimeMillis()))
        // The runnable reposts itself with the same interval. The first event fires one interval
        // after start, not immediately (see below).
        main.postDelayed(this, intervalMs)
      }
    }
    ticker = runnable
    main.postDelayed(runnable, intervalMs)
  }

  private fun stopTicker() {
    // Only the pending post is ever queued, so removing it ends the self-rescheduling chain.
    ticker?.let { main.removeCallbacks(it) }
    ticker = null
  }

  // ---------------------------------------------------------------------------

  private fun dp(value: Float): Int =
    TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      value,
      context.resources.displayMetrics
    ).toInt()

  /**
   * Builds a text label capped at two lines, ending in an ellipsis when longer. Used for every
   * card label except the buttons.
   */
  private fun text(value: String, sizeSp: Float, color: Int, bold: Boolean = false) =
    TextView(context).apply {
      text = value
      setTextColor(color)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
      if (bold) typeface = Typeface.DEFAULT_BOLD
      maxLines = 2
      ellipsize = TextUtils.TruncateAt.END
    }

  /**
   * Here stroke is a colour, not a width. The border is always 1.5 dp wide when a colour is given.
   */
  private fun rounded(color: Int, radiusDp: Float, stroke: Int? = null) =
    GradientDrawable().apply {
      setColor(color)
      cornerRadius = dp(radiusDp).toFloat()
      if (stroke != null) setStroke(dp(1.5f), stroke)
    }

  /**
   * A filled button gets a solid green background with white text. An unfilled one is transparent,
   * with a grey border and light text.
   */
  private fun button(label: String, filled: Boolean, onClick: () -> Unit) =
    TextView(context).apply {
      text = label
      gravity = Gravity.CENTER
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
      typeface = Typeface.DEFAULT_BOLD
      setTextColor(if (filled) Color.WHITE else Color.parseColor("#E5E7EB"))
      background = if (filled) rounded(GREEN, 14f)
        else rounded(Color.TRANSPARENT, 14f, Color.parseColor("#4B5563"))
      setPadding(dp(12f), dp(14f), dp(12f), dp(14f))
      setOnClickListener { onClick() }
    }

  private fun show(payload: OfferPayload) {
    // Removing any previous card and countdown first keeps at most one overlay on screen.
    hide()
    if (!Settings.canDrawOverlays(context)) return

    // Converts seconds to milliseconds, with a floor of one second. For example, 15 becomes 15000,
    // while 0.4 would be 400 and is raised to 1000. Total also scales the progress bar.
    val total = (payload.secondsLeft * 1000).toLong().coerceAtLeast(1000)
    // elapsedRealtime não é afetado por mudanças no relógio de parede.
    val deadline = SystemClock.elapsedRealtime() + total

    val card = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      background = rounded(Color.parseColor("#111827"), 24f)
      elevation = dp(12f).toFloat()
      setPadding(dp(20f), dp(18f), dp(20f), dp(18f))
    }

    // Topo: badge + contagem + link para abrir o app.
    val header = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }
    val badge = text("NOVA CORRIDA", 12f, Color.WHITE, bold = true).apply {
      background = rounded(GREEN, 99f)
      setPadding(dp(10f), dp(4f), dp(10f), dp(4f))
    }
    // Starts from the truncated seconds value. The first countdown tick replaces it immediately
    // with the rounded-up figure.
    val timer = text("${payload.secondsLeft.toInt()}s", 14f, Color.parseColor("#9CA3AF"), bold = true).apply {
      setPadding(dp(10f), 0, 0, 0)
    }
    val spacer = View(context)
    // Emits expand, removes the card and brings the app forward, in that order.
    val details = text("⤢  Ver detalhes", 14f, GREEN_LIGHT, bold = true).apply {
      setPadding(dp(8f), dp(6f), 0, dp(6f))
      contentDescription = "Abrir o app com os detalhes da corrida"
      setOnClickListener {
        emit("expand", payload.offerId)
        hide()
        openApp()
      }
    }
    header.addView(badge)
    header.addView(timer)
    // Zero width with weight 1 makes the spacer absorb the free space, pushing the details link to
    // the right edge.
    header.addView(spacer, LinearLayout.LayoutParams(0, 1, 1f))
    header.addView(details)
    card.addView(header)

    // Valor da entrega.
    card.addView(text(payload.price, 34f, Color.WHITE, bold = true).apply {
      setPadding(0, dp(10f), 0, 0)
    })
    card.addView(text("Valor da entrega", 13f, Color.parseColor("#9CA3AF")))

    // Coleta e entrega como blocos separados; a distância só aparece quando informada.
    val from = if (payload.distance.isNullOrBlank()) payload.pharmacyName
      else "${payload.pharmacyName} · ${payload.distance}"
    card.addView(text("Coleta", 12f, Color.parseColor("#9CA3AF")).apply {
      setPadding(0, dp(14f), 0, 0)
    })
    card.addView(text(from, 16f, Color.WHITE, bold = true))
    card.addView(text(payload.pharmacyAddress, 13f, Color.parseColor("#D1D5DB")))

    card.addView(text("Entrega", 12f, Color.parseColor("#9CA3AF")).apply {
      setPadding(0, dp(10f), 0, 0)
    })
    card.addView(text(payload.dropoffAddress, 15f, Color.WHITE))

    // Barra de progresso do tempo restante.
    val bar = android.widget.ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    // A maximum of 1000 lets progress be expressed in thousandths of the total time.
    bar.max = 1000
    bar.progress = 1000
    bar.progressTintList = ColorStateList.valueOf(GREEN)
    card.addView(bar, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      dp(6f)
    ).apply { topMargin = dp(14f) })

    // Ações
    val actions = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
    }
    // Decline reports the choice, then closes the card right away.
    val decline = button("Recusar", filled = false) {
      emit("decline", payload.offerId)
      hide()
    }
    // lateinit lets the click handler reference its own button. After accepting, the card stays up
    // with both buttons disabled. The countdown keeps running until hide, expiry or another show.
    lateinit var accept: TextView
    accept = button("Aceitar", filled = true) {
      // Feedback imediato do toque; desabilita os dois botões.
      accept.text = "Aceitando…"
      accept.isEnabled = false
      decline.isEnabled = false
      emit("accept", payload.offerId)
    }
    // Weights 1 and 1.6 split the row so accept is wider than decline, with a 10 dp gap between
    // them.
    actions.addView(decline, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(10f) })
    actions.addView(accept, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.6f))
    card.addView(actions, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(14f) })

    val root = android.widget.FrameLayout(context).apply {
      setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
      addView(card)
    }

    @Suppress("DEPRECATION")
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      else
        WindowManager.LayoutParams.TYPE_PHONE,
      // Não rouba o foco, posiciona em relação à tela inteira, aparece sobre
      // a tela de bloqueio e acende a tela.
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      PixelFormat.TRANSLUCENT
    ).apply {
      // Pins the card to the top of the screen, 28 dp down, spanning the full width.
      gravity = Gravity.TOP
      y = dp(28f)
    }

    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    wm.addView(root, params)
    // Overlay is assigned only after addView returns. If addView throws, nothing is recorded and
    // no countdown is started.
    overlay = root

    ring()

    val tick = object : Runnable {
      override fun run() {
        // The deadline uses the monotonic clock, so the remaining time is unaffected by wall-clock
        // changes.
        val left = deadline - SystemClock.elapsedRealtime()
        if (left <= 0) {
          emit("expired", payload.offerId)
          hide()
          return
        }
        // Rounds the seconds up. For example, 4300 ms left shows 5s and 1 ms left shows 1s, so
        // "0s" never appears before expiry.
        timer.text = "${left / 1000 + 1}s"
        // Computed in Long before converting. For example, 7500 ms left of 15000 gives progress
        // 500, a half-full bar.
        bar.progress = (left * 1000 / total).toInt()
        // Refreshes five times per second until the deadline passes or hide removes the callback.
        main.postDelayed(this, 200)
      }
    }
    countdown = tick
    // The first tick runs on the next loop pass rather than after a delay.
    main.post(tick)
  }

  private fun hide() {
    countdown?.let { main.removeCallbacks(it) }
    countdown = null
    overlay?.let {
      overlay = null
      // Removal errors are swallowed. Overlay is already null, so a failed removal is not retried.
      try {
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it)
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Sound and vibration are attempted independently, so a failure in one does not prevent the
   * other. Any exception is ignored.
   */
  private fun ring() {
    try {
      val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
      val ringtone = RingtoneManager.getRingtone(context, uri)
      ringtone?.apply {
        audioAttributes = AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
        play()
      }
    } catch (_: Exception) {
    }

    try {
      val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The pattern has no initial delay, then three 400 ms pulses separated by 200 ms pauses.
        // The -1 plays it once. Below Android O no vibration happens.
        vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 200, 400, 200, 400), -1))
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Returns silently if the package has no launch intent.
   */
  private fun openApp() {
    // Reaproveita a task existente e traz a Activity para a frente.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
      ?.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      )
      ?: return
    context.startActivity(intent)
  }

  /**
   * All card actions reach JS through one event, carrying the action name and the offer id.
   */
  private fun emit(action: String, offerId: String) {
    sendEvent("onOverlayAction", mapOf("action" to action, "offerId" to offerId))
  }

  companion object {
    private val GREEN = Color.parseColor("#16A34A")
    private val GREEN_LIGHT = Color.parseColor("#4ADE80")
  }
}
