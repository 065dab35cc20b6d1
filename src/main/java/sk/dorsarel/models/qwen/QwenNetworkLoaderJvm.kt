/*
 * Builds a Qwen decoder from a GGUF source in three steps: it loads weights for the accepted
 * architectures, assembles the module graph from the metadata, and maps the tensors onto the
 * created model by name. Each layer runs RMS-norm, attention, residual, RMS-norm, SwiGLU and
 * residual. Any unmapped non-bias parameter aborts the load.
 */
package sk.dorsarel.models.qwen

import java.lang.foreign.Arena
import sk.dorsarel.apps.llm.HybridTransformerBlock
import sk.dorsarel.context.ExecutionContext
import sk.dorsarel.io.RandomAccessSource
import sk.dorsarel.io.weights.LlamaGGUFNameResolver
import sk.dorsarel.io.weights.MappingConfig
import sk.dorsarel.io.weights.WeightMapper
import sk.dorsarel.io.weights.WeightTensor
import sk.dorsarel.lang.nn.DefaultNeuralNetworkExecutionContext
import sk.dorsarel.lang.nn.Module
import sk.dorsarel.lang.nn.dsl.NeuralNetworkDslImpl
import sk.dorsarel.lang.nn.dsl.StageImpl
import sk.dorsarel.lang.nn.dsl.decoder.DecoderModelMetadata
import sk.dorsarel.lang.nn.dsl.embedding
import sk.dorsarel.lang.nn.dsl.multiHeadAttention
import sk.dorsarel.lang.nn.dsl.residual
import sk.dorsarel.lang.nn.dsl.rmsNorm
import sk.dorsarel.lang.nn.dsl.swiGluFFN
import sk.dorsarel.lang.nn.transformer.RoPEMode
import sk.dorsarel.lang.nn.transformer.VoidDense
import sk.dorsarel.lang.types.FP32
import sk.dorsarel.models.llama.loadDecoderGgufWeightsNative

suspend fun QwenNetworkLoader.Companion.fromGgufNative(
    randomAccessProvider: () -> RandomAccessSource,
    ctx: ExecutionContext,
    arena: Arena,
): Module<FP32, Float> {
    val weights = loadDecoderGgufWeightsNative(randomAccessProvider, QWEN_ARCHITECTURES, ctx, arena)
    val provider = QwenNetworkLoader.WeightsProvider.Preloaded(weights)
    // Only its debug flag is read below, for the mapping config, and it is always false on this
    // path.
    val loader = QwenNetworkLoader(provider, false)

    // QK-norm is enabled only when the checkpoint carries per-layer q-norm tensors
    val hasQkNorm = weights.tensors.keys.any { it.endsWith(".attn_q_norm.weight") }
    // Caps the sequence length given to RoPE and the KV cache: a 32768 context yields 4096, while
    // 2048 stays 2048.
    val maxInferenceLen = minOf(weights.metadata.contextLength, 4096)
    val metadata: DecoderModelMetadata = weights.metadata

    val ropeBase = metadata.ropeFreqBase
    val eps = metadata.rmsNormEps
    val dim = metadata.embeddingLength
    val nHeads = metadata.headCount
    val nKVHeads = metadata.kvHeadCount
    val nLayers = metadata.blockCount
    val ffnDim = metadata.feedForwardLength
    val vocabSize = metadata.vocabSize
    // Head size comes from the RoPE dimension count when present, otherwise from dim / nHeads, for
    // example 4096 / 32 = 128.
    val headDim = metadata.ropeDimensionCount ?: (dim / nHeads)

    val impl = NeuralNetworkDslImpl<FP32, Float>(DefaultNeuralNetworkExecutionContext(), FP32::class)
    impl.embedding(vocabSize, dim, "token_embd")
    val nnCtx = DefaultNeuralNetworkExecutionContext()
    for (layer in 0 until nLayers) {
        // Modules inside the stage are named under blk.N, matching GGUF tensor names such as
        // blk.0.attn_norm, so the mapper can pair them.
        val stage = StageImpl<FP32, Float>(nnCtx, "blk.$layer", FP32::class)
        stage.rmsNorm(dim, eps, "attn_norm")
        // The cache is sized with nKVHeads, which may be fewer than nHeads. Both RoPE and the
        // cache use headDim and the capped length.
        stage.multiHeadAttention(dim, nHeads, nKVHeads, true, hasQkNorm, false, eps, name = "attn") {
            rope(headDim, maxInferenceLen, RoPEMode.SPLIT_HALF, ropeBase)
            kvCache(maxInferenceLen, nKVHeads, headDim)
        }
        stage.residual()
        stage.rmsNorm(dim, eps, "ffn_norm")
        stage.swiGluFFN(dim, ffnDim, "ffn")
        stage.residual()
        // The stage's modules are copied into one block, so each layer appears as a single module
        // of the model.
        impl.modules.add(HybridTransformerBlock(stage.modules.toList(), "blk.$layer"))
    }
    impl.rmsNorm(dim, eps, "output_norm")
    impl.modules.add(VoidDense("output", vocabSize, dim))
    val model = impl.create()

    // Each tensor keeps its GGUF name and a list copy of its shape for matching.
    val weightTensors = weights.tensors.map { (name, tensor) ->
        WeightTensor(name, tensor.shape.dimensions.toList(), tensor)
    }
    val config = MappingConfig(false, false, loader.debug, LlamaGGUFNameResolver())
    val result = WeightMapper.applyWeights(model, weightTensors, config)

    // Bias parameters may stay unmapped; anything else is an error
    val unmappedNonBias = result.missingParams.filter { !it.contains(".bias") }
    // Throws IllegalArgumentException listing every unmapped name, plus at most 10 unused tensor
    // names. Any name containing .bias anywhere is exempt.
    require(unmappedNonBias.isEmpty()) {
        buildString {
            appendLine("Failed to map ${unmappedNonBias.size} weight parameters:")
            unmappedNonBias.forEach { appendLine("  - $it") }
            if (result.unusedTensors.isNotEmpty()) {
                appendLine("Unused tensors (${result.unusedTensors.size}):")
                result.unusedTensors.take(10).forEach { appendLine("  - $it") }
            }
        }.trim()
    }
    return model
}
