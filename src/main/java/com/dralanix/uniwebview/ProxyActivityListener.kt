/*
 * The proxy activity calls showFileChooser once from its onCreate, then forwards its results,
 * pause, new intents and destroy, passing intents through as nullable.
 */
package com.dralanix.uniwebview

import android.content.Intent

/** What UniWebViewProxyActivity hands its life on to: the work that needs an activity of its own. */
interface ProxyActivityListener {
    fun showFileChooser(activity: UniWebViewProxyActivity)
    fun onActivityResult(activity: UniWebViewProxyActivity, requestCode: Int, resultCode: Int, data: Intent?)
    fun onDestroy()
    fun onPause()
    fun onNewIntent(intent: Intent?)
}
