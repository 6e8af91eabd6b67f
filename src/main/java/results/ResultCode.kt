/*
 * Wraps a single integer result code.
 */
package results

class ResultCode(val code: Int)
