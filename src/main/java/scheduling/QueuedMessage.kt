/*
 * Alias that names TimedMessage inside the scheduling package.
 */
package scheduling

typealias QueuedMessage = events.TimedMessage
