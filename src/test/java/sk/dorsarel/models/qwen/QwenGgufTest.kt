/*
 * Checks GGUF loading against a tiny generated file with one block, small dimensions and known
 * values in every tensor. gguf writes the header, metadata and descriptors, then the tensor data
 * as float32 or float16, to a temp file. The tests read it through both the in-memory and the
 * mapped path and build a network from it. They also expect failures that name a wrong
 * architecture, an unsupported type or an absent tensor.
 */
package sk.dorsarel.models.qwen

import java.lang.foreign.Arena
import java.lang.foreign.ValueLayout.JAVA_FLOAT_UNALIGNED
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import kotlinx.io.Buffer
import sk.dorsarel.lang.nn.DefaultNeuralNetworkExecutionContext
import sk.dorsarel.lang.types.FP32
import sk.dorsarel.lang.types.Tensor

/**
 * Each spec is a name followed by dims, and block tensors get the blk.0. prefix. Tensor k holds
 * 32k + i, so output_norm holds 32 to 35. The largest value, 439, is an integer that float16
 * stores exactly, so both encodings compare equal.
 */
private val EXPECTED = ("token_embd 5 4,output_norm 4,output 5 4" + (",attn_norm 4,attn_q 4 4,attn_k 2 4,attn_v 2 4,attn_output 4 4," +
    "attn_q_norm 2,attn_k_norm 2,ffn_norm 4,ffn_gate 6 4,ffn_up 6 4,ffn_down 4 6").replace(",", ",blk.0.")).split(",")
    .withIndex().associate { (k, spec) ->
        val shape = spec.split(" ").drop(1).map(String::toInt)
        spec.substringBefore(" ") + ".weight" to (shape to List(shape.reduce(Int::times)) { 32f * k + it })
    }

private val Tensor.content get() = shape.dimensions.toList() to data.toArray(JAVA_FLOAT_UNALIGNED).toList()

private fun gguf(type: Int = 1, arch: String = "qwen3", drop: String = "") = ByteBuffer.allocate(4096).order(LITTLE_ENDIAN).run {
    fun key(s: String) = putLong(s.length.toLong()).put(s.toByteArray())
    val tensors = EXPECTED - drop
    // The loader skips the two leading ints by starting at byte 8, and nine metadata keys follow
    // them.
    putInt(0x46554747).putInt(3).putLong(tensors.size.toLong()).putLong(9)
    key("general.architecture").putInt(8)
    key(arch)
    ("context_length 64 embedding_length 4 block_count 1 feed_forward_length 6 attention.head_count 2 " +
        "attention.head_count_kv 1 rope.freq_base 1000000").split(" ").chunked(2) { key("$arch.${it[0]}").putInt(4).putInt(it[1].toInt()) }
    key("$arch.attention.layer_norm_rms_epsilon").putInt(6).putFloat(1e-6f)
    var offset = 0L
    for ((name, content) in tensors) {
        key(name).putInt(content.first.size)
        content.first.reversed().forEach { putLong(it.toLong()) }
        putInt(type).putLong(offset)
        // Type 0 takes 4 bytes per value and type 1 takes 2, so these offsets match the write
        // order below.
        offset += content.second.size * (4 - 2 * type)
    }
    // The data is padded to 32, the loader's default alignment, because no alignment key is
    // written.
    position((position() + 31) / 32 * 32)
    for ((_, values) in tensors.values) values.forEach { if (type == 0) putFloat(it) else putShort(java.lang.Float.floatToFloat16(it)) }
    Files.write(Files.createTempFile(null, null), array().copyOf(position()))
}

class QwenGgufTest {
    private val ctx = DefaultNeuralNetworkExecutionContext()

    /**
     * Bias parameters are dropped and the rest are renamed to file names. tensor!! throws for any
     * parameter left without a tensor.
     */
    private suspend fun network(file: Path) = QwenNetworkLoader.fromGgufNative({ FileChannel.open(file) }, ctx, Arena.ofAuto())
        .parameters().filterKeys { "bias" !in it }.entries.associate { QwenTensorNames.ggufName(it.key) to it.value.tensor!!.content }

    @Test
    fun loadsWeightsFromSourceAndMappedFile() = runBlocking<Unit> {
        val fromSource = QwenWeightLoader.loadToMap<FP32, Float>(ctx, { Buffer().apply { write(Files.readAllBytes(gguf(0))) } })
        for (weights in listOf(fromSource, QwenWeightLoader.loadToMapStreaming(ctx, { FileChannel.open(gguf()) }))) {
            assertEquals(EXPECTED, weights.tensors.mapValues { it.value.content })
            with(weights.metadata) {
                // The file has no rope dimension count, so that field is null.
                assertEquals(listOf(64, 1e6f, 1e-6f, null), listOf(contextLength, ropeFreqBase, rmsNormEps, ropeDimensionCount))
            }
        }
    }

    @Test
    fun buildsNetworkAndRefusesOtherArchitectureTensorTypeAndMissingTensor() = runBlocking<Unit> {
        assertEquals(EXPECTED, network(gguf()))
        // Each bad file is paired with text its failure message must contain. Type 2 fails on
        // token_embd, the first descriptor.
        val files = listOf(gguf(arch = "llama") to "llama", gguf(2) to "token_embd", gguf(drop = "blk.0.ffn_up.weight") to "ffn.up")
        for ((file, name) in files) {
            assertContains(assertFails { network(file) }.message!!, name)
        }
    }
}
