/*
 * Basic types, where a tensor pairs a shape's dimension array with raw memory.
 */
package sk.dorsarel.lang.types

import java.lang.foreign.MemorySegment

interface DType

object FP32 : DType

enum class DTypePolicy { Any }

class Shape(val dimensions: IntArray)

class Tensor(val shape: Shape, val data: MemorySegment)
