/*
 * Empty class with no state or behavior.
 */
package work

class PendingWork
