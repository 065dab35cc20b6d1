/*
 * Declares a dense layer with one weight shaped [outFeatures, inFeatures], plus a single rotary
 * mode.
 */
package sk.dorsarel.lang.nn.transformer

import sk.dorsarel.lang.nn.Module

enum class RoPEMode { SPLIT_HALF }

class VoidDense<T, V>(name: String, outFeatures: Int, inFeatures: Int) :
    Module<T, V>(name, shapes = mapOf("weight" to listOf(outFeatures, inFeatures)))
