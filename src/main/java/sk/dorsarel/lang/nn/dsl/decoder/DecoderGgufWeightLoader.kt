/*
 * Turns a GGUF byte image into named tensors plus model metadata. The image comes either from
 * bytes read fully into memory or from a memory-mapped file channel. readGguf walks the header in
 * order: tensor count, key-value metadata, tensor descriptors, then aligned data. Float32 tensors
 * are sliced straight from the image, while float16 ones are widened into arena memory, so the
 * arena bounds the lifetime of every tensor.
 */
package sk.dorsarel.lang.nn.dsl.decoder

import java.lang.Float.float16ToFloat
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.JAVA_FLOAT_UNALIGNED
import java.lang.foreign.ValueLayout.JAVA_SHORT_UNALIGNED
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.channels.FileChannel.MapMode.READ_ONLY
import kotlin.reflect.KClass
import kotlinx.io.Source
import kotlinx.io.readByteArray
import sk.dorsarel.context.ExecutionContext
import sk.dorsarel.io.RandomAccessSource
import sk.dorsarel.io.gguf.TensorNameMapper
import sk.dorsarel.lang.memory.plan.WeightForm
import sk.dorsarel.lang.types.DTypePolicy
import sk.dorsarel.lang.types.Shape
import sk.dorsarel.lang.types.Tensor

object DecoderGgufTensorNames : TensorNameMapper {
    /**
     * Joins the two segments before the last two with an underscore, so blk.0.attn.q.weight
     * becomes blk.0.attn_q.weight. Paths that do not match, such as blk.0.attn_norm.weight, are
     * left unchanged.
     */
    override fun ggufName(path: String) = path.replace(Regex("""^(blk\.\d+\.\w+)\.(\w+\.\w+)$"""), "$1_$2")
}

class DecoderGgufWeights<T, V>(val tensors: Map<String, Tensor>, val metadata: DecoderModelMetadata)

class DecoderModelMetadata(keys: Map<String, Any>, val vocabSize: Int) {
    private val arch = keys["general.architecture"]
    /**
     * Required keys are read as arch.key. A missing key throws NoSuchElementException, and a
     * non-numeric value throws ClassCastException.
     */
    private val number = { key: String -> keys.getValue("$arch.$key") as Number }

    val contextLength = number("context_length").toInt()
    val embeddingLength = number("embedding_length").toInt()
    val blockCount = number("block_count").toInt()
    val feedForwardLength = number("feed_forward_length").toInt()
    val headCount = number("attention.head_count").toInt()
    val kvHeadCount = number("attention.head_count_kv").toInt()
    val ropeFreqBase = number("rope.freq_base").toFloat()
    val rmsNormEps = number("attention.layer_norm_rms_epsilon").toFloat()
    /**
     * This field is null when the file has no rope dimension count.
     */
    val ropeDimensionCount = (keys["$arch.rope.dimension_count"] as Number?)?.toInt()
}

class DecoderGgufWeightLoader(
    private val provider: () -> AutoCloseable, private val architectures: Set<String>,
    dtypePolicy: DTypePolicy, private val weightForm: WeightForm? = null,
) {
    fun <T, V> loadToMap(ctx: ExecutionContext, dtype: KClass<*>) =
        readGguf<T, V>(MemorySegment.ofArray((provider() as Source).use { it.readByteArray() }), architectures, Arena.ofAuto())

    fun <T, V> loadToMapStreaming(ctx: ExecutionContext, dtype: KClass<*>) =
        mapGguf<T, V>(provider() as RandomAccessSource, architectures, Arena.ofAuto(), weightForm == WeightForm.COPY)
}

internal fun <T, V> mapGguf(channel: RandomAccessSource, architectures: Set<String>, arena: Arena, copy: Boolean = false) =
    channel.use { it.map(READ_ONLY, 0, it.size(), arena) }
        .let { readGguf<T, V>(if (copy) arena.allocate(it.byteSize()).copyFrom(it) else it, architectures, arena) }

private fun <T, V> readGguf(file: MemorySegment, architectures: Set<String>, arena: Arena): DecoderGgufWeights<T, V> {
    // A ByteBuffer's capacity is an int, so this view covers at most the first 1 GiB. All metadata
    // and descriptors must lie within it.
    val header = file.asSlice(0, minOf(file.byteSize(), 1L shl 30)).asByteBuffer().order(LITTLE_ENDIAN)
    // Reading starts at byte 8, skipping the two leading 4-byte fields.
    val tensorCount = header.position(8).long
    // Each entry is a string key, a type int and then the value; duplicate keys keep the last.
    val keys = (0 until header.long).associate { header.string() to header.value(header.int) }
    val arch = keys["general.architecture"]
    require(arch in architectures) { "Unsupported architecture $arch" }
    val infos = (0 until tensorCount).associate {
        // Dims are stored innermost first and reversed here, so a file listing 4, 5 gives shape
        // [5, 4]. The type and data offset follow.
        header.string() to Triple(IntArray(header.int) { header.long.toInt() }.reversedArray(), header.int, header.long)
    }
    // Data begins at the next multiple of the alignment (32 when unset), so position 1000 becomes
    // 1024.
    val start = (keys["general.alignment"] as Number? ?: 32).toLong().let { (header.position() + it - 1) / it * it }
    val tensors = infos.mapValues { (name, info) ->
        val (dims, type, offset) = info
        val count = dims.fold(1L, Long::times)
        val at = start + offset
        Tensor(Shape(dims), when (type) {
            // Type 0 is four-byte floats, viewed in place without copying.
            0 -> file.asSlice(at, count * 4)
            // Type 1 is two-byte halves, widened to floats in a new arena buffer.
            1 -> arena.allocate(count * 4).also {
                for (i in 0 until count) it.setAtIndex(JAVA_FLOAT_UNALIGNED, i, float16ToFloat(file.get(JAVA_SHORT_UNALIGNED, at + 2 * i)))
            }
            else -> error("Unsupported GGUF type $type of $name")
        })
    }
    // The vocabulary size is the first dimension of token_embd.weight, and getValue throws if that
    // tensor is absent.
    return DecoderGgufWeights(tensors, DecoderModelMetadata(keys, infos.getValue("token_embd.weight").first[0]))
}

/**
 * Strings are prefixed by a long length and decoded with the platform default charset.
 */
private fun ByteBuffer.string() = String(ByteArray(long.toInt()).also { get(it) })

private fun ByteBuffer.value(type: Int): Any = when (type) {
    0, 1, 7 -> get()
    2, 3 -> short
    4, 5 -> int
    6 -> float
    8 -> string()
    // An array carries an element type and a long count, followed by elements read recursively.
    9 -> int.let { item -> List(long.toInt()) { value(item) } }
    10, 11 -> long
    12 -> double
    else -> error("Unknown GGUF value type $type")
}
