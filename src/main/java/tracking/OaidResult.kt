/*
 * Open base holding an id and a tracking-limited flag, both nullable.
 */
package tracking

open class OaidResult(val id: String?, val trackLimited: Boolean?)
