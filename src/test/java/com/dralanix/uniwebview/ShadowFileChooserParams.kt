/*
 * Robolectric calls this static parseResult in place of FileChooserParams.parseResult.
 */
package com.dralanix.uniwebview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the WebView provider's part of FileChooserParams.parseResult, which Robolectric has
 * no WebView for: a chooser that returned OK with one picked URI gives that URI.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
