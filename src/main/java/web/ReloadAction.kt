/*
 * Pairs an error View with a WebPage.
 */
package web

import android.view.View

class ReloadAction(val errorView: View, val page: WebPage)
