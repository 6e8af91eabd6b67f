/*
 * Holds a single pending flag that callers set and clear.
 */
package callbacks

class Debouncer {
    var pending = false
}
