/*
 * Drives one file request end to end for the tests: the constructor makes the request, so chooser,
 * picker and offers are read from intents already started, and every answer ends by closing the
 * proxy.
 */
package com.dralanix.uniwebview

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.content.FileProvider

import com.unity3d.player.UnityPlayerActivity

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.io.File

/**
 * A page's file request, made as the WebView makes it: the engine's activity shows a WebView with
 * the plug-in's chrome client, the proxy activity is built from the intent that the client started,
 * and the chooser's answer comes back as the user's apps would give it.
 */
class PageRequest(accept: Array<String>, multiple: Boolean) {
    init {
        // Robolectric gives each test a new external files folder, which FileProvider's static
        // cache of roots, made for the first test, would not contain.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * setup() takes the activity through create, start and resume so it can host the WebView.
     */
    val game: UnityPlayerActivity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    /** What the page received, in order. */
    val answers = mutableListOf<Array<Uri>?>()
    /**
     * proxy is the controller of the proxy activity, kept to drive its pause, stop and destroy
     * later.
     */
    val proxy = run {
        val webView = WebView(game)
        webView.webChromeClient = UniWebViewChromeClient()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = accept
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent(): Intent? = null
        }
        webView.webChromeClient!!.onShowFileChooser(webView, { answers.add(it) }, params)
        // nextStartedActivity is the intent the chrome client passed to startActivity, with the
        // handler key in it.
        Robolectric.buildActivity(UniWebViewProxyActivity::class.java, shadowOf(game).nextStartedActivity).setup()
    }
    /**
     * The proxy's onCreate has already had the listener start the chooser, so that intent is
     * recorded by now.
     */
    val chooser = shadowOf(proxy.get()).nextStartedActivityForResult
    val picker: Intent get() = chooser.intent.extra()
    /**
     * Each element of the chooser's one Parcelable array is cast to Intent; any other kind would
     * throw.
     */
    val offers: List<Intent> get() = chooser.intent.extra<Array<Parcelable>>().map { it as Intent }

    /** The chooser answers the proxy, which the system then closes. */
    fun answer(resultCode: Int, data: Intent?) {
        shadowOf(proxy.get()).receiveResult(chooser.intent, resultCode, data)
        close()
    }

    fun close() {
        // Pause and destroy reach the listener, so closing with no result still makes the page's
        // callback run.
        proxy.pause().stop().destroy()
    }

    /** A picker returns the files: one as the intent's data, several as its clipData. */
    fun pick(uris: List<Uri>) {
        val data = Intent()
        if (uris.size == 1) {
            data.data = uris[0]
        } else {
            // newRawUri takes the first URI and the rest are added as items, so their order is
            // kept.
            data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        answer(Activity.RESULT_OK, data)
    }

    /** The camera app writes the file into the offer's output URI. */
    fun capture(offer: Intent, file: File) {
        game.contentResolver.openOutputStream(offer.extra<Uri>())!!.use { it.write(file.readBytes()) }
        answer(Activity.RESULT_OK, null)
    }

    fun bytes(uri: Uri) = game.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
}

/** The one extra of type T: the code names its extras only through UnityPlayerActivity.adjustValue. */
@Suppress("DEPRECATION")
inline fun <reified T> Intent.extra(): T = extras!!.keySet().map { extras!!.get(it) }.filterIsInstance<T>().single()
