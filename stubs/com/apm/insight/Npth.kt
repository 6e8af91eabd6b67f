// Stand-in for the outside crash SDK's switch that stops uploads, which no registry serves.
package com.apm.insight

object Npth {
    var stopUpload = false

    fun isStopUpload() = stopUpload
}
