/*
 * Holds preferences, a header JSON and a fixed app id, user id and user type exposed through
 * accessor functions. Only disabled can be reassigned after construction.
 */
package tracking

import android.content.SharedPreferences
import org.json.JSONObject

class RemoteConfig(
    val prefs: SharedPreferences,
    private val appId: String,
    private val userId: Long,
    private val userType: Int,
    val header: JSONObject
) {
    var disabled = false

    fun appId() = appId

    fun userId() = userId

    fun userType() = userType
}
