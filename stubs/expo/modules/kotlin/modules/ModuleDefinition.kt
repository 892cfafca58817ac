// Stand-in for Expo's module runtime: the definition DSL of a module. Functions are kept by name
// with the types of their arguments; an AsyncFunction whose last argument is a Promise gets the
// caller's promise, any other is resolved with what it returns.
// A lambda without parameters goes to the no-argument forms rather than taking one as `it`.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Turns the builder calls made inside ModuleDefinition into one record, with each function kept as
 * a closure that casts a list of arguments to the lambda's reified parameter types. In this stub,
 * Function takes lambdas of at most three parameters. AsyncFunction takes zero, one, two or four
 * parameters, with no three-parameter form. Expo's own definition DSL accepts functions of up to
 * eight arguments.
 */
class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    val functions: Map<String, FunctionDefinition>,
    val onCreate: List<() -> Unit>,
    val onDestroy: List<() -> Unit>,
    val onActivityEntersForeground: List<() -> Unit>
)

class FunctionDefinition(val isAsync: Boolean, val argumentTypes: List<KType>, val body: (List<Any?>) -> Any?) {
    val takesPromise: Boolean get() = isAsync && argumentTypes.lastOrNull()?.classifier == Promise::class
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    private var name: String? = null
    private val events = mutableListOf<String>()
    val functions = linkedMapOf<String, FunctionDefinition>()
    private val onCreate = mutableListOf<() -> Unit>()
    private val onDestroy = mutableListOf<() -> Unit>()
    private val onActivityEntersForeground = mutableListOf<() -> Unit>()

    fun Name(name: String) { this.name = name }
    fun Events(vararg names: String) { events += names }
    fun OnCreate(body: () -> Unit) { onCreate += body }
    fun OnDestroy(body: () -> Unit) { onDestroy += body }
    fun OnActivityEntersForeground(body: () -> Unit) { onActivityEntersForeground += body }

    fun add(name: String, isAsync: Boolean, types: List<KType>, body: (List<Any?>) -> Any?) {
        functions[name] = FunctionDefinition(isAsync, types, body)
    }

    inline fun <reified R> Function(name: String, crossinline body: () -> R) =
        add(name, false, listOf()) { body() }

    @kotlin.internal.LowPriorityInOverloadResolution
    inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
        add(name, false, listOf(typeOf<P0>())) { body(it[0] as P0) }

    @kotlin.internal.LowPriorityInOverloadResolution
    inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
        add(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

    @kotlin.internal.LowPriorityInOverloadResolution
    inline fun <reified R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
        add(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

    inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
        add(name, true, listOf()) { body() }

    @kotlin.internal.LowPriorityInOverloadResolution
    inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
        add(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

    @kotlin.internal.LowPriorityInOverloadResolution
    inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
        add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

    @kotlin.internal.LowPriorityInOverloadResolution
    inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
        add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

    fun build() = ModuleDefinitionData(
        requireNotNull(name) { "A module definition needs a Name" },
        events, functions, onCreate, onDestroy, onActivityEntersForeground
    )
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
