/*
 * Mutable single-value holder that any caller may read or replace.
 */
package holders

class ValueBox(var value: Any?)
