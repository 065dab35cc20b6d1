/*
 * Qwen tensor-name mapping that passes every TensorNameMapper call to the shared decoder GGUF
 * names; the alias keeps the old name compiling.
 */
package sk.dorsarel.models.qwen

import sk.dorsarel.io.gguf.TensorNameMapper
import sk.dorsarel.lang.nn.dsl.decoder.DecoderGgufTensorNames

object QwenTensorNames : TensorNameMapper by DecoderGgufTensorNames

@Deprecated("Renamed to QwenTensorNames (#346 naming convention).", ReplaceWith("QwenTensorNames"))
typealias QwenGgufTensorNames = QwenTensorNames
