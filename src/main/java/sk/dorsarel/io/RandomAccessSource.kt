/*
 * Random-access reads use a plain NIO file channel under another name.
 */
package sk.dorsarel.io

typealias RandomAccessSource = java.nio.channels.FileChannel
