// Stand-in for Expo's module runtime, which can't run here: records filled from JS maps.
package expo.modules.kotlin.records

/** A class with a no-argument constructor whose [Field] properties come from a JS object. */
interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field

/** Turns a JS value into [type]; a map fills a Record's fields by name, absent keys keep their defaults. */
fun fromJs(value: Any?, type: Class<*>): Any? = when {
  value is Number && type.kotlin.javaObjectType == Int::class.javaObjectType -> value.toInt()
  value is Number && type.kotlin.javaObjectType == Double::class.javaObjectType -> value.toDouble()
  value is Map<*, *> && Record::class.java.isAssignableFrom(type) ->
    type.getDeclaredConstructor().newInstance().also { record ->
      type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) && value.containsKey(it.name) }.forEach {
        it.isAccessible = true
        it.set(record, fromJs(value[it.name], it.type))
      }
    }
  else -> value
}
