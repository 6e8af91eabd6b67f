/*
 * Alias that names MessageQueue inside the scheduling package.
 */
package scheduling

typealias SafeMessageQueue = events.MessageQueue
