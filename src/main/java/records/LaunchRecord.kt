/*
 * Mutable record of one launch's ids, user fields, time and status.
 */
package records

class LaunchRecord {
    var sessionId: String? = null
    var eventId = 0L
    @JvmField var time = 0L
    var userId = 0L
    var userType = 0
    var startType = 0
    var userUniqueId: String? = null
    var ssid: String? = null
    var abSdkVersion: String? = null
    var status = 0

    fun setTime(ms: Long) {
        time = ms
    }
}
