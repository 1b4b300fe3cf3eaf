// Stand-in for Expo's module runtime, which can't run here: the base class of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host when it registers the module. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Sends [body] to JS listeners of [name]; the host drops names the definition didn't declare. */
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.emit(name, body)
}
