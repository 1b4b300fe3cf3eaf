// Stand-in for Expo's module runtime, which can't run here: the host's part, done for real.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module

/**
 * Registers [module] as the runtime does: keeps its definition, gives it [reactContext], calls its
 * functions by name with JS values and hands the events it declared to [listener].
 */
class ModuleHost(
  module: Module,
  reactContext: Context?,
  private val listener: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  val definition = module.definition()

  init {
    module.appContext = AppContext(reactContext) { name, body ->
      if (name in definition.events) listener(name, body)
    }
  }

  fun call(name: String, vararg args: Any?): Any? =
    (definition.functions[name] ?: throw IllegalArgumentException("${definition.name} has no function $name"))(args.toList())

  fun destroy() = definition.onDestroy.forEach { it() }
}
