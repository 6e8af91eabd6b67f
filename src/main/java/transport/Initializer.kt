/*
 * Pairs an EventStore with a work Runnable.
 */
package transport

import eventstore.EventStore

class Initializer(val guard: EventStore, val work: Runnable)
