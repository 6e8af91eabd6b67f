/*
 * Parses the OaidModel saved as JSON under the "oaid" key, or returns null when none is saved.
 */
package tracking

import android.content.SharedPreferences
import org.json.JSONObject

class OaidStore(val prefs: SharedPreferences) {
    fun read(): OaidModel? = prefs.getString("oaid", null)?.let { OaidModel.fromJson(JSONObject(it)) }
}
