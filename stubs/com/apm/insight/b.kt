// Stand-in for an outside crash SDK holder that TaskRunner reads; no registry serves it.
package com.apm.insight

object b {
    var a: Any? = null
}
