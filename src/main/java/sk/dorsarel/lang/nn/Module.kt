/*
 * Modules form a tree in which each one holds named parameter shapes. The tree exposes every
 * parameter under a dotted path built from child names.
 */
package sk.dorsarel.lang.nn

import sk.dorsarel.context.ExecutionContext
import sk.dorsarel.lang.types.Tensor

class DefaultNeuralNetworkExecutionContext : ExecutionContext

open class Module<T, V>(val name: String, val modules: List<Module<T, V>> = emptyList(), shapes: Map<String, List<Int>> = emptyMap()) {
    private val params = shapes.mapValues { Parameter(it.value) }

    /**
     * Each call returns the same Parameter instances, so setting tensor on a result fills the
     * module. For example, child attn with q.weight yields attn.q.weight.
     */
    fun parameters(): Map<String, Parameter> =
        params + modules.flatMap { m -> m.parameters().mapKeys { "${m.name}.${it.key}" }.toList() }
}

class Parameter(val shape: List<Int>, var tensor: Tensor? = null)
