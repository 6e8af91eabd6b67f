/*
 * Declares an empty class with no state or behavior.
 */
package connection

class ConnectionManager
