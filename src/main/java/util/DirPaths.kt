/*
 * Alias that exposes BasePaths under another name.
 */
package util

typealias DirPaths = BasePaths
