/*
 * Tests FileChooserHandler through PageRequest: the chooser intent it builds, how picks, captures,
 * cancels and closes reach the page, and its static MIME-type helpers.
 */
package com.dralanix.uniwebview

import android.app.Activity
import android.net.Uri

import com.unity3d.player.UnityPlayerActivity

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

import java.io.File
import java.io.IOException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class FileChooserHandlerTest {
    /**
     * The value normalizeMimeTypes is expected to give when the page names no type.
     */
    private val anyType = UnityPlayerActivity.adjustValue("445F47")

    /**
     * Every test must answer or close its request, since the handler has to be gone from the
     * registry afterwards.
     */
    @After
    fun handlersAreGone() {
        assertTrue(ProxyActivityChecker.listeners.isEmpty())
    }

    @Test
    fun opensTheChooserWithBothCaptureOffersWhenThePageGivesNoTypes() {
        val page = PageRequest(arrayOf(), multiple = true)
        // The chooser is started for a result under this fixed code, which a result must carry to
        // be handled.
        assertEquals(19238467, page.chooser.requestCode)
        assertArrayEquals(arrayOf(anyType), page.picker.extra<Array<String?>>())
        assertTrue(page.picker.extra<Boolean>())
        assertEquals(2, page.offers.size)
        page.close()
    }

    @Test
    fun picksComeBackAsLocalCopies() {
        val sources = listOf("a", "bb").map { text -> File.createTempFile("pick", ".txt").apply { writeText(text) } }
        // Runs once with one file, sent as the intent's data, and once with two, sent as clipData.
        for (picked in listOf(sources.take(1), sources)) {
            val page = PageRequest(arrayOf(), multiple = true)
            page.pick(picked.map(Uri::fromFile))
            val received = page.answers.single()!!
            assertEquals(picked.size, received.size)
            received.zip(picked).forEach { (uri, source) ->
                assertEquals("file", uri.scheme)
                // The page gets a copy at a new path with the same bytes, not the source file
                // itself.
                assertFalse(uri.path == source.path)
                assertArrayEquals(source.readBytes(), page.bytes(uri))
            }
        }
    }

    @Test
    fun aShortNameIsKeptAndAReadThatFailsPartwayIsDropped() {
        val page = PageRequest(arrayOf(), multiple = true)
        val short = Uri.parse("content://cloud/1")
        val broken = Uri.parse("content://cloud/2")
        // The short URI answers a display-name query and yields three bytes; the broken one fails
        // on its fourth read.
        shadowOf(page.game.contentResolver).apply {
            setCursor(short, object : BaseCursor() {
                override fun moveToFirst() = true
                override fun getColumnIndexOrThrow(columnName: String) = 0
                override fun getString(columnIndex: Int) = "a" + UnityPlayerActivity.adjustValue("40") + "txt"
                override fun close() {}
            })
            registerInputStream(short, "abc".byteInputStream())
            registerInputStream(broken, object : InputStream() {
                var left = 3
                override fun read() = if (left-- > 0) 1 else throw IOException("download stopped")
            })
        }
        page.pick(listOf(short, broken))
        // Only the short URI's copy reaches the page: the failed read drops that one file, not the
        // whole answer.
        assertArrayEquals("abc".toByteArray(), page.bytes(page.answers.single()!!.single()))
    }

    @Test
    fun aPhotoComesBackAsItsFileProviderUri() {
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val page = PageRequest(arrayOf(), multiple = false)
        // The first offer is used as the photo capture; its output URI is returned as it is, not
        // copied.
        val offer = page.offers[0]
        page.capture(offer, photo)
        val output = offer.extra<Uri>()
        assertArrayEquals(arrayOf(output), page.answers.single())
        assertArrayEquals(photo.readBytes(), page.bytes(output))
    }

    @Test
    fun thePageIsAnsweredOnceAndEmptyCapturesAreDeleted() {
        val cancelled = PageRequest(arrayOf(), multiple = false)
        cancelled.answer(Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Array<Uri>?>(null), cancelled.answers)
        // No capture file is left directly in the external files folder once the cancel is
        // handled.
        assertEquals(0, cancelled.game.getExternalFilesDir(null)!!.listFiles { f -> f.isFile }!!.size)

        val closed = PageRequest(arrayOf(), multiple = false)
        closed.close()
        // Closing with no result still answers the page, with an empty array rather than null.
        assertEquals(0, closed.answers.single()!!.size)
    }

    @Test
    fun aResultForAnotherRequestIsIgnored() {
        val page = PageRequest(arrayOf(), multiple = false)
        // Request code 1 is not the chooser's, so the page gets nothing and the proxy is not
        // finished.
        ProxyActivityChecker.listeners.values.single().onActivityResult(page.proxy.get(), 1, Activity.RESULT_OK, null)
        assertTrue(page.answers.isEmpty())
        assertFalse(page.proxy.get().isFinishing)
        page.close()
    }

    @Test
    fun mimeTypesMeanAnyTypeOnlyWhenNoneAreGiven() {
        // Only an empty array or a single empty string become anyType; two empty strings and null
        // entries are kept as given.
        assertArrayEquals(arrayOf(anyType), FileChooserHandler.normalizeMimeTypes(arrayOf()))
        assertArrayEquals(arrayOf(anyType), FileChooserHandler.normalizeMimeTypes(arrayOf("")))
        assertArrayEquals(arrayOf("", ""), FileChooserHandler.normalizeMimeTypes(arrayOf("", "")))
        assertArrayEquals(arrayOf("image/png", null), FileChooserHandler.normalizeMimeTypes(arrayOf("image/png", null)))
    }

    @Test
    fun nullEntriesNeverMatch() {
        // A null entry matches nothing, not even the empty string, while "image" is found in
        // "image/png".
        assertFalse(FileChooserHandler.anyContains(arrayOf(null), ""))
        assertTrue(FileChooserHandler.anyContains(arrayOf(null, "image/png"), "image"))
    }
}
