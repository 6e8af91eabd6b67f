/*
 * Starts a StringBuilder from a string, treating null as empty.
 */
package util

object BasePaths {
    fun builder(s: String?) = StringBuilder(s.orEmpty())
}
