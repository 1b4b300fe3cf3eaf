// Stand-in for Expo's module runtime, which can't run here: the definition builder.
package expo.modules.kotlin.modules

import expo.modules.kotlin.records.fromJs

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val onDestroy: List<() -> Unit>
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableSetOf<String>()
  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val onDestroy = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  /** The JS argument is turned into [P0] first: a number into Int or Double, a map into a Record. */
  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args -> body(fromJs(args.getOrNull(0), P0::class.java) as P0) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun build() = ModuleDefinitionData(name, events, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
