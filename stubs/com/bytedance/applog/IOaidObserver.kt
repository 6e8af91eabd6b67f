// Stand-in for the outside AppLog SDK's OAID observer type, which no registry serves.
package com.bytedance.applog

interface IOaidObserver {
    fun onOaidLoaded(oaid: Oaid)

    class Oaid(val id: String?)
}
