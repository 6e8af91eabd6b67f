/*
 * OaidResult subclass that also carries a free-form details string.
 */
package oaid

import tracking.OaidResult

class DetailedOaidResult(id: String?, trackLimited: Boolean?, val details: String?) : OaidResult(id, trackLimited)
