// Stand-in for the outside AppLog SDK's id binding callback type, which no registry serves.
package com.bytedance.applog.oneid

interface IDBindCallback {
    fun onFail(code: Int, message: String)
}
