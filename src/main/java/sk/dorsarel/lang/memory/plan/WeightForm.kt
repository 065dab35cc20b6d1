/*
 * Defines an enum with exactly two constants, IN_PLACE and COPY.
 */
package sk.dorsarel.lang.memory.plan

/**
 * Declaration order sets the ordinals: IN_PLACE is 0, COPY is 1.
 */
enum class WeightForm { IN_PLACE, COPY }
