/*
 * Immutable OAID snapshot that converts to and from JSON and flattens to a string map.
 */
package tracking

import org.json.JSONObject

class OaidModel(
    val oaid: String,
    val requestId: String?,
    val trackLimited: Boolean?,
    val elapsed: Long,
    val time: Long,
    val requestCount: Int,
    val details: String?,
    val type: Int
) {
    /**
     * org.json's put removes the key when the value is null, so a null requestId, trackLimited or
     * details is left out.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("oaid", oaid)
        .put("requestId", requestId)
        .put("trackLimited", trackLimited)
        .put("elapsed", elapsed)
        .put("time", time)
        .put("requestCount", requestCount)
        .put("details", details)
        .put("type", type)

    fun toMap(): Map<String, String> {
        val json = toJson()
        // Every value is turned into text, so true becomes "true" and requestCount 2 becomes "2";
        // keys that were left out stay absent.
        return json.keys().asSequence().associateWith { json.get(it).toString() }
    }

    companion object {
        /**
         * getString throws when oaid is missing. The has check keeps a missing trackLimited as
         * null, separate from a stored false.
         */
        fun fromJson(json: JSONObject) = OaidModel(
            json.getString("oaid"),
            json.optString("requestId", null),
            if (json.has("trackLimited")) json.getBoolean("trackLimited") else null,
            json.optLong("elapsed"),
            json.optLong("time"),
            json.optInt("requestCount"),
            json.optString("details", null),
            json.optInt("type")
        )
    }
}
