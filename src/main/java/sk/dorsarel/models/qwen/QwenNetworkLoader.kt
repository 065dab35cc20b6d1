/*
 * Declares the loader type for Qwen GGUF checkpoints and the architecture names those checkpoints
 * may carry.
 */
package sk.dorsarel.models.qwen

import sk.dorsarel.lang.nn.dsl.decoder.DecoderGgufWeights

/**
 * Allowed GGUF `general.architecture` values for Qwen variants.
 */
@PublishedApi
internal val QWEN_ARCHITECTURES: Set<String> = setOf("qwen2", "qwen3", "qwen35")

class QwenNetworkLoader(val provider: WeightsProvider, val debug: Boolean) {
    sealed interface WeightsProvider {
        class Preloaded(val weights: DecoderGgufWeights<*, *>) : WeightsProvider
    }

    // The empty companion gives fromGgufNative a place to attach as an extension.
    companion object
}
