/*
 * Looks up its listener once, in onCreate, and forwards each later lifecycle call to it.
 */
package com.dralanix.uniwebview

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * A small activity that lends itself to the listener registered under the key its intent carries,
 * so that the listener can start activities for a result.
 */
class UniWebViewProxyActivity : Activity() {
    companion object {
        const val EXTRA_HANDLER_KEY = "handlerKey"
    }

    private var listener: ProxyActivityListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unknown key leaves listener null, and every forward below then does
        // nothing; onNewIntent never redoes this lookup.
        listener = ProxyActivityChecker.listeners[intent.getStringExtra(EXTRA_HANDLER_KEY)]
        listener?.showFileChooser(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        listener?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        listener?.onPause()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        listener?.onNewIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nothing here removes the listener's entry from ProxyActivityChecker.listeners, so
        // clearing it falls to the listener.
        listener?.onDestroy()
    }
}
