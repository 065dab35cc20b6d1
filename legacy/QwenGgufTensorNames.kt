package sk.dorsarel.models.qwen

import sk.dorsarel.io.gguf.TensorNameMapper
import sk.dorsarel.models.llama.LlamaGgufTensorNames

/**
 * Qwen-specific GGUF tensor-name mapper.
 *
 * Delegates every name to [LlamaGgufTensorNames] with no overrides.
 */
public object QwenGgufTensorNames : TensorNameMapper by LlamaGgufTensorNames
