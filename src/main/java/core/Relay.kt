/*
 * Holds one target object of any type, with no behavior.
 */
package core

class Relay(val target: Any)
