/*
 * Registers a FileChooserHandler under a fresh random key and starts UniWebViewProxyActivity
 * carrying that key, which is how the activity finds the handler and, through it, the page's
 * callback.
 */
package com.dralanix.uniwebview

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import java.util.UUID

/** Hands a page's file request to a FileChooserHandler, run from its own proxy activity. */
class UniWebViewChromeClient : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        val handler = FileChooserHandler(filePathCallback, fileChooserParams)
        handler.context = webView.context
        handler.handlerKey = UUID.randomUUID().toString()
        // The entry must exist before startActivity, because the proxy's onCreate looks it up by
        // this key.
        ProxyActivityChecker.listeners[handler.handlerKey] = handler
        val intent = Intent(webView.context, UniWebViewProxyActivity::class.java)
            .putExtra(UniWebViewProxyActivity.EXTRA_HANDLER_KEY, handler.handlerKey)
        webView.context.startActivity(intent)
        // Returning true tells WebView that filePathCallback will be answered later.
        return true
    }
}
