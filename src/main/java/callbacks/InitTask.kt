/*
 * Runnable that simply runs the work Runnable held by an Initializer.
 */
package callbacks

import transport.Initializer

class InitTask(val group: Initializer) : Runnable {
    override fun run() {
        group.work.run()
    }
}
