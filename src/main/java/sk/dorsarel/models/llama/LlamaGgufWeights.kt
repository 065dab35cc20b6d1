/*
 * Memory-maps the provider's channel into the caller's arena without copying. The returned tensors
 * therefore stay valid only while that arena is open.
 */
package sk.dorsarel.models.llama

import java.lang.foreign.Arena
import sk.dorsarel.context.ExecutionContext
import sk.dorsarel.io.RandomAccessSource
import sk.dorsarel.lang.nn.dsl.decoder.DecoderGgufWeights
import sk.dorsarel.lang.nn.dsl.decoder.mapGguf
import sk.dorsarel.lang.types.FP32

fun loadDecoderGgufWeightsNative(
    randomAccessProvider: () -> RandomAccessSource,
    architectures: Set<String>,
    ctx: ExecutionContext,
    arena: Arena,
): DecoderGgufWeights<FP32, Float> = mapGguf(randomAccessProvider(), architectures, arena)
