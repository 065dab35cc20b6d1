package sk.dorsarel.models.qwen

/**
 * Allowed GGUF `general.architecture` values for Qwen variants.
 */
@PublishedApi
internal val QWEN_ARCHITECTURES: Set<String> = setOf("qwen2", "qwen3", "qwen35")
