/*
 * Global holder for a single launch observer of any type.
 */
package observers

object Registry {
    var launchObserver: Any? = null
}
