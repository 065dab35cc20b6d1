/*
 * Loads Qwen GGUF weights by building a DecoderGgufWeightLoader tied to QWEN_ARCHITECTURES and
 * handing it the reified dtype class. One entry point reads from a Source provider and the other
 * from a random-access provider with an optional weight form.
 */
package sk.dorsarel.models.qwen

import kotlinx.io.Source
import sk.dorsarel.context.ExecutionContext
import sk.dorsarel.io.RandomAccessSource
import sk.dorsarel.lang.memory.plan.WeightForm
import sk.dorsarel.lang.nn.dsl.decoder.DecoderGgufWeightLoader
import sk.dorsarel.lang.nn.dsl.decoder.DecoderGgufWeights
import sk.dorsarel.lang.types.DType
import sk.dorsarel.lang.types.DTypePolicy

// ------------------------------------------------------------------------
// Qwen runtime entry - thin wrapper over the shared seam.
// ------------------------------------------------------------------------

object QwenWeightLoader {

    /**
     * The reified T lets T::class reach the loader. sourceProvider is noinline because it is
     * stored in the loader rather than called here.
     */
    suspend inline fun <reified T : DType, V> loadToMap(
        ctx: ExecutionContext,
        noinline sourceProvider: () -> Source,
        dtypePolicy: DTypePolicy = DTypePolicy.Any
    ): DecoderGgufWeights<T, V> {
        val loader =
            DecoderGgufWeightLoader(sourceProvider, QWEN_ARCHITECTURES, dtypePolicy)
        return loader.loadToMap(ctx, T::class)
    }

    /**
     * weightForm defaults to null and is passed to the loader unchanged, after the dtype policy.
     */
    suspend inline fun <reified T : DType, V> loadToMapStreaming(
        ctx: ExecutionContext,
        noinline randomAccessProvider: () -> RandomAccessSource,
        weightForm: WeightForm? = null,
        dtypePolicy: DTypePolicy = DTypePolicy.Any
    ): DecoderGgufWeights<T, V> {
        val loader = DecoderGgufWeightLoader(
            randomAccessProvider, QWEN_ARCHITECTURES, dtypePolicy, weightForm,
        )
        return loader.loadToMapStreaming(ctx, T::class)
    }
}
