/*
 * Global ready flag shared by all callers.
 */
package scheduling

object UploadState {
    var ready = false
}
