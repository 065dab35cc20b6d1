/*
 * Marker interface for execution contexts, with no members of its own.
 */
package sk.dorsarel.context

interface ExecutionContext
