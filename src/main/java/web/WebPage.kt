/*
 * Wraps a single WebView.
 */
package web

import android.webkit.WebView

class WebPage(val webView: WebView)
