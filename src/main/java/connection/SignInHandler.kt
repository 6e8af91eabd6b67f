/*
 * Holds a single-method listener that accepts a ResultCode.
 */
package connection

import results.ResultCode

class SignInHandler(val listener: Listener) {
    fun interface Listener {
        fun onResult(result: ResultCode)
    }
}
