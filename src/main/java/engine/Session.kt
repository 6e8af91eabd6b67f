/*
 * Per-engine session state; startType lives in the companion, so all sessions share it.
 */
package engine

class Session {
    var sessionId: String? = null
    var observed = false

    companion object {
        var startType = 0
    }
}
