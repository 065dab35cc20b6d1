/*
 * Copies loaded tensors into a module tree's parameters. Each parameter path is renamed through
 * the configured resolver, then matched to a tensor of equal shape. A matched tensor is taken out
 * of the pool, so each tensor is used at most once. Parameters left unmatched are reported as
 * missing, and the tensors still in the pool as unused.
 */
package sk.dorsarel.io.weights

import sk.dorsarel.io.gguf.TensorNameMapper
import sk.dorsarel.lang.nn.Module
import sk.dorsarel.lang.nn.dsl.decoder.DecoderGgufTensorNames
import sk.dorsarel.lang.types.Tensor

class WeightTensor(val name: String, val shape: List<Int>, val tensor: Tensor)

class MappingConfig(val failOnMissing: Boolean, val failOnUnused: Boolean, val debug: Boolean, val resolver: TensorNameMapper)

class LlamaGGUFNameResolver : TensorNameMapper by DecoderGgufTensorNames

object WeightMapper {
    class Result(val missingParams: List<String>, val unusedTensors: List<String>)

    fun applyWeights(model: Module<*, *>, tensors: List<WeightTensor>, config: MappingConfig): Result {
        /**
         * Duplicate tensor names keep the last one.
         */
        val unused = tensors.associateBy { it.name }.toMutableMap()
        val missing = model.parameters().filter { (path, param) ->
            val weight = unused[config.resolver.ggufName(path)]?.takeIf { it.shape == param.shape }
            // The assignment yields Unit, so a match makes the predicate false. A shape mismatch
            // counts as missing and leaves the tensor unused.
            weight?.let { param.tensor = unused.remove(it.name)!!.tensor } == null
        }.keys.toList()
        /**
         * Both checks run after all assignments, so matched parameters are already filled when
         * these throw.
         */
        require(!config.failOnMissing || missing.isEmpty()) { "Missing: $missing" }
        require(!config.failOnUnused || unused.isEmpty()) { "Unused: ${unused.keys}" }
        return Result(missing, unused.keys.toList())
    }
}
