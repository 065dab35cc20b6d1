/*
 * Layer helpers append one module per call to a list that create() wraps under the name network.
 * Each helper only records weight shapes. Attention shapes depend on a head size that the block
 * may override through rope.
 */
package sk.dorsarel.lang.nn.dsl

import kotlin.reflect.KClass
import sk.dorsarel.context.ExecutionContext
import sk.dorsarel.lang.nn.Module
import sk.dorsarel.lang.nn.transformer.RoPEMode

open class NeuralNetworkDslImpl<T, V>(ctx: ExecutionContext, dtype: KClass<*>) {
    val modules = mutableListOf<Module<T, V>>()

    /**
     * create() wraps a copy of the list, so modules added later do not change a network already
     * created.
     */
    fun create() = Module("network", modules.toList())
}

class StageImpl<T, V>(ctx: ExecutionContext, name: String, dtype: KClass<*>) : NeuralNetworkDslImpl<T, V>(ctx, dtype)

class AttentionDsl(var headDim: Int) {
    fun rope(headDim: Int, seqLen: Int, mode: RoPEMode, base: Float) { this.headDim = headDim }

    fun kvCache(seqLen: Int, kvHeads: Int, headDim: Int) {}
}

/**
 * Duplicate shape keys keep the last entry. Passing no shapes gives a module without parameters,
 * as residual does.
 */
private fun <T, V> NeuralNetworkDslImpl<T, V>.add(name: String, vararg shapes: Pair<String, List<Int>>) {
    modules += Module(name, shapes = shapes.toMap())
}

fun <T, V> NeuralNetworkDslImpl<T, V>.embedding(vocabSize: Int, dim: Int, name: String) = add(name, "weight" to listOf(vocabSize, dim))

fun <T, V> NeuralNetworkDslImpl<T, V>.rmsNorm(dim: Int, eps: Float, name: String) = add(name, "weight" to listOf(dim))

fun <T, V> NeuralNetworkDslImpl<T, V>.residual() = add("residual")

fun <T, V> NeuralNetworkDslImpl<T, V>.swiGluFFN(dim: Int, hidden: Int, name: String) =
    add(name, "gate.weight" to listOf(hidden, dim), "up.weight" to listOf(hidden, dim), "down.weight" to listOf(dim, hidden))

fun <T, V> NeuralNetworkDslImpl<T, V>.multiHeadAttention(
    dim: Int, heads: Int, kvHeads: Int, qkvBias: Boolean, qkNorm: Boolean, outputBias: Boolean, eps: Float,
    name: String, block: AttentionDsl.() -> Unit,
) {
    // The head size is dim / heads, truncated, unless rope sets another value. For example, dim 4,
    // heads 2 and kvHeads 1 give head 2, q [4] and kv [2], so q.weight is [4, 4] and k.weight is
    // [2, 4].
    val head = AttentionDsl(dim / heads).apply(block).headDim
    val q = listOf(heads * head)
    val kv = listOf(kvHeads * head)
    // Weights are shaped [out, in], and output maps the query width back to dim.
    val shapes = mutableListOf("q.weight" to q + dim, "k.weight" to kv + dim, "v.weight" to kv + dim, "output.weight" to listOf(dim) + q)
    if (qkvBias) shapes += listOf("q.bias" to q, "k.bias" to kv, "v.bias" to kv)
    if (qkNorm) shapes += listOf("q_norm.weight" to listOf(head), "k_norm.weight" to listOf(head))
    if (outputBias) shapes += "output.bias" to listOf(dim)
    add(name, *shapes.toTypedArray())
}
