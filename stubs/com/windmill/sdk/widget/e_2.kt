// Stand-in for an outside ad SDK hook; the ad SDK is not rebuilt, so it does nothing.
package com.windmill.sdk.widget

object e_2 {
    fun w(o: Any?) {}
}
