/*
 * Maps a module parameter path to the tensor name a weight file uses.
 */
package sk.dorsarel.io.gguf

interface TensorNameMapper {
    fun ggufName(path: String): String
}
