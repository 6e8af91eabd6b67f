/*
 * Two-value run state: Started or Stopped.
 */
package state

enum class RunState { Started, Stopped }
