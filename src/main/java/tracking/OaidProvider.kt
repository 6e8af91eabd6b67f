/*
 * Single-method source that fetches an OaidResult for a context, or null.
 */
package tracking

import android.content.Context

fun interface OaidProvider {
    fun fetch(context: Context): OaidResult?
}
