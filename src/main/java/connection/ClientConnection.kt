/*
 * Wraps a Client callback pair; resume forwards straight to its connect.
 */
package connection

class ClientConnection(val client: Client) {
    interface Client {
        fun connect()

        fun disconnect(reason: String)
    }

    fun resume() {
        client.connect()
    }
}
