/*
 * Holds a list of directory paths, any of which may be null.
 */
package tracking

class DeprecatedFileCleaner(val dirs: List<String?>)
