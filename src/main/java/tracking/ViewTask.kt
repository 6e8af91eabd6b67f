/*
 * Holds the ViewTracker that a task works on.
 */
package tracking

class ViewTask(val tracker: ViewTracker)
