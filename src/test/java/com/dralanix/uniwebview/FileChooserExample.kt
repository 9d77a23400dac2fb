/*
 * Drives one PageRequest from system properties, prints what the chooser intent asks for, answers
 * it by pick, capture or cancel, and prints each URI that reached the page with its size.
 */
package com.dralanix.uniwebview

import android.app.Activity
import android.net.Uri

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File

/**
 * A page's file request from start to answer, run by the README's example command:
 * -Daccept=TYPES and -Dmultiple=true make the request; -Dpick=FILES, -Dphoto=FILE or -Dvideo=FILE
 * answers it, and without any of them the chooser is cancelled.
 */
@RunWith(RobolectricTestRunner::class)
class FileChooserExample {
    /**
     * An empty property counts as unset, so -Dpick= behaves as if pick were absent.
     */
    private fun option(name: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() }

    @Test
    fun run() {
        // toBoolean on null or on anything but "true" (in any case) gives false, so single
        // selection is the default.
        val page = PageRequest(option("accept")?.split(",")?.toTypedArray() ?: arrayOf(), option("multiple").toBoolean())
        println("chooser: request code ${page.chooser.requestCode}, picker types " +
                "${page.picker.extra<Array<String?>>().toList()}, multi-select ${page.picker.extra<Boolean>()}, " +
                "${page.offers.size} capture offers")
        val pick = option("pick")
        // pick wins over a capture and photo over video; each capture pairs its option with the
        // suffix its offer's output URI must end in.
        val capture = listOf("photo" to ".jpg", "video" to ".mp4").firstOrNull { option(it.first) != null }
        when {
            pick != null -> page.pick(pick.split(",").map { Uri.fromFile(File(it)) })
            capture != null -> {
                val offer = page.offers.firstOrNull { it.extra<Uri>().path!!.endsWith(capture.second) }
                    ?: error("the chooser offers no ${capture.first} capture")
                page.capture(offer, File(option(capture.first)!!))
            }
            else -> page.answer(Activity.RESULT_CANCELED, null)
        }
        // single() throws unless the page was answered exactly once.
        val received = page.answers.single()
        when {
            received == null -> println("the page received null")
            received.isEmpty() -> println("the page received an empty array")
            else -> received.forEach { println("the page received $it (${page.bytes(it).size} bytes)") }
        }
    }
}
