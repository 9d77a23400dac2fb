/*
 * Handles a WebView file-chooser request by launching a selection screen from a proxy activity,
 * optionally alongside capture intents that write into pre-created image and video temp files, and
 * passes the result back to the page's callback. showFileChooser builds the intents and records
 * imageFile and videoFile. The result then arrives in onActivityResult, which picks between a
 * captured file and selected content, copies selected content into local temp files, answers
 * filePathCallback, deletes unused capture files and finishes the activity. context and handlerKey
 * must be set before either call. The handled flag links onActivityResult to onDestroy, which
 * sends an empty array only when no answer was given.
 */
package com.dralanix.uniwebview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

import androidx.core.content.FileProvider

import com.unity3d.player.UnityPlayerActivity

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * filePathCallback should receive at most one value per instance; both constructor arguments may
 * be null, and each use guards for that.
 */
class FileChooserHandler(
    private val filePathCallback: ValueCallback<Array<Uri>>?,
    private val chooserParams: WebChromeClient.FileChooserParams?
) : ProxyActivityListener {
    /**
     * Both lateinit fields must be assigned before showFileChooser or onDestroy runs, or Kotlin
     * throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var handlerKey: String

    /**
     * Hold the capture targets between showFileChooser and onActivityResult; a target counts as
     * used only if something wrote bytes into it.
     */
    private var imageFile: File? = null
    private var videoFile: File? = null
    /**
     * Set once onActivityResult has finished, so onDestroy does not send a second value.
     */
    private var handled = false

    companion object {
        /**
         * Matching is by substring and is case-sensitive, and null entries never match:
         * anyContains(arrayOf("ab/cd", null), "cd") is true.
         */
        fun anyContains(list: Array<String?>, value: String): Boolean {
            return list.any { it?.contains(value, ignoreCase = false) == true }
        }

        fun normalizeMimeTypes(mimeTypes: Array<out String?>): Array<String?> {
            // Only a zero-length array or a single empty string counts as empty; arrayOf("", "")
            // goes through the mapping branch instead.
            val isEmpty = mimeTypes.isEmpty() || (mimeTypes.size == 1 && mimeTypes[0]?.isEmpty() == true)
            return if (isEmpty) {
                arrayOf(UnityPlayerActivity.adjustValue("445F47"))
            } else {
                // Entries that the regex accepts have the adjustValue("40") text removed and are
                // looked up with MimeTypeMap.getMimeTypeFromExtension, which returns null for an
                // unknown extension, so the result may hold nulls; all other entries, nulls
                // included, pass through unchanged.
                mimeTypes.map { mimeType ->
                    if (mimeType != null && Regex(UnityPlayerActivity.adjustValue("325E311645")).matches(mimeType)) {
                        val cleanExt = mimeType.replace(UnityPlayerActivity.adjustValue("40"), "")
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(cleanExt)
                    } else {
                        mimeType
                    }
                }.toTypedArray()
            }
        }
    }

    override fun showFileChooser(activity: UniWebViewProxyActivity) {
        UniLogger.log(LogLevel.VERBOSE, UnityPlayerActivity.adjustValue("3D040C131A08090252281901044E220F0A1D1D151F4F404F"))

        // A null chooserParams gives an empty array, which normalizeMimeTypes turns into the
        // single fallback value, so both capture branches below are then taken.
        val acceptMimeTypes = chooserParams?.acceptTypes ?: arrayOf()
        UniLogger.debug(UnityPlayerActivity.adjustValue("2F130E041E1547110B1E151E410813080852081901044E020F0A1D1D151F411E0015041F1D4A4D") + chooserParams?.acceptTypes)

        val extraIntents = mutableListOf<Intent>()
        val normalizedMimeTypes = normalizeMimeTypes(acceptMimeTypes)
        val anyType = UnityPlayerActivity.adjustValue("445F47")
        /* Add image capture intent, if accepted */
        val outputKey = UnityPlayerActivity.adjustValue("010519111B15")
        // Because anyContains checks substrings, the fallback value or any type containing the
        // second string enables this branch.
        if (anyContains(normalizedMimeTypes, anyType) || anyContains(normalizedMimeTypes, UnityPlayerActivity.adjustValue("071D0C060B"))) {
            UniLogger.log(LogLevel.VERBOSE, UnityPlayerActivity.adjustValue("1E111F00031247061D00040C080012470C1F0F17084F4E2003011B00174D11060E130A52071E1904001549"))

            val prefix = UnityPlayerActivity.adjustValue("210519111B15470C1F0F1708411B130E5F52")
            var intent: Intent? = null
            try {
                val imgFile = createMediaFile(MediaItemType.IMAGE)
                val fileUri = getFileUri(imgFile)
                UniLogger.debug("$prefix$fileUri")

                // Saved only after the FileProvider Uri was built, so onActivityResult checks a
                // file that the capture intent was given.
                imageFile = imgFile

                intent = Intent(UnityPlayerActivity.adjustValue("0F1E09130108034B1F0B140400400004111B011E4328232020202D2D313D353B3322")).apply {
                    putExtra(outputKey, fileUri)
                }
            } catch (e: Exception) {
                // A failure here leaves intent null; the chooser still opens, just without this
                // capture option.
                UniLogger.error(UnityPlayerActivity.adjustValue("09151931060E130A3B0004080F1A41021700010208054E492E2A37161308111A08080B5B40502E00000F0811520D0208001A0447111A0B501904031147031B02154341") + e)
                e.printStackTrace()
            }
            if (intent != null) {
                extraIntents.add(intent)
            }
        }

        /* Add video capture intent, if accepted */
        if (anyContains(normalizedMimeTypes, anyType) || anyContains(normalizedMimeTypes, UnityPlayerActivity.adjustValue("1819090401"))) {
            UniLogger.log(LogLevel.VERBOSE, UnityPlayerActivity.adjustValue("1E111F00031247061D00040C08001247131B0A15024F4E2003011B00174D170705020A52071E1904001549"))

            val prefix = UnityPlayerActivity.adjustValue("210519111B1547131B0A1502411B130E5F52")
            var intent: Intent? = null
            try {
                // This local shadows the field, hence the explicit this. below.
                val videoFile = createMediaFile(MediaItemType.VIDEO)
                val fileUri = getFileUri(videoFile)
                UniLogger.debug("$prefix$fileUri")

                this.videoFile = videoFile

                intent = Intent(UnityPlayerActivity.adjustValue("0F1E09130108034B1F0B140400400004111B011E43372725222A2D2D313D353B3322")).apply {
                    putExtra(outputKey, fileUri)
                }
            } catch (e: Exception) {
                UniLogger.error(UnityPlayerActivity.adjustValue("091519370705020A3B0004080F1A41021700010208054E492E2A37161308111A08080B5B40502E00000F0811520D0208001A0447111A0B501904031147031B02154341") + e)
                e.printStackTrace()
            }
            if (intent != null) {
                extraIntents.add(intent)
            }
        }

        /* Base intent to open content get selection UI */
        val isMultipleChoice = chooserParams != null && chooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        // The intent type stays the broad anyType, while the normalized list, nulls included,
        // travels as an extra; the multiple-selection extra is true only for MODE_OPEN_MULTIPLE.
        val baseIntent = Intent(UnityPlayerActivity.adjustValue("0F1E09130108034B1B0004080F1A4F060606071F034F2924333A31213E39242035")).apply {
            addCategory(UnityPlayerActivity.adjustValue("0F1E09130108034B1B0004080F1A4F0404060B170213174F28353720312F2D2B"))
            type = anyType
            putExtra(UnityPlayerActivity.adjustValue("0F1E09130108034B1B0004080F1A4F021D061C11432C272C223A2637202832"), normalizedMimeTypes)
            putExtra(UnityPlayerActivity.adjustValue("0F1E09130108034B1B0004080F1A4F021D061C114320222D28322D2325213527312B20"), isMultipleChoice)
        }

        // Wraps baseIntent and offers the capture intents next to it, titled with
        // R.string.CHOOSE_IMAGE; an empty extraIntents array still yields a working chooser.
        val chooserIntent = Intent(UnityPlayerActivity.adjustValue("0F1E09130108034B1B0004080F1A4F060606071F034F2D29282A212B22")).apply {
            putExtra(UnityPlayerActivity.adjustValue("0F1E09130108034B1B0004080F1A4F021D061C11433527352B20"), activity.resources.getString(R.string.CHOOSE_IMAGE))
            putExtra(UnityPlayerActivity.adjustValue("0F1E09130108034B1B0004080F1A4F021D061C1143282035222B26"), baseIntent)
            putExtra(UnityPlayerActivity.adjustValue("0F1E09130108034B1B0004080F1A4F021D061C1143282028332C33222F242F3A24293121"), extraIntents.toTypedArray<Parcelable>())
        }
        // This request code must equal the one onActivityResult checks, or the result is ignored.
        activity.startActivityForResult(chooserIntent, 19238467)
    }

    override fun onActivityResult(activity: UniWebViewProxyActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        val dot = UnityPlayerActivity.adjustValue("40")
        UniLogger.debug(UnityPlayerActivity.adjustValue("0611030502043500011B1C194F4E130214070B0319220105025F52") + requestCode +
                UnityPlayerActivity.adjustValue("42501F041D140B11310114085B4E") + resultCode +
                UnityPlayerActivity.adjustValue("425009001A005D45") + data)
        // An unrelated request code returns without finishing the activity or setting handled.
        if (requestCode != 19238467) return
        // With no callback there is nobody to answer, so the activity is closed and handled is
        // set.
        if (this.filePathCallback == null) {
            UniLogger.log(LogLevel.CRITICAL, UnityPlayerActivity.adjustValue("081901043E00130D310F1C01030F020C451B1D500314020D47031D1C501E0E03044717170F03020F404126071D1C04040F094F494B"))
            handled = true
            activity.finish()
            return
        }
        val imageFile = this.imageFile
        // createTempFile leaves the file empty, so a length above zero means the capture app wrote
        // into it.
        val imageCaptured = imageFile != null && 0 < imageFile.length()

        val videoFile = this.videoFile
        val videoCaptured = videoFile != null && 0 < videoFile.length()

        // Order matters: a cancelled result always answers null, and a captured image wins over a
        // captured video when both files have data.
        if (resultCode != Activity.RESULT_OK) {
            filePathCallback.onReceiveValue(null)
        } else if (imageCaptured) {
            UniLogger.log(LogLevel.VERBOSE, UnityPlayerActivity.adjustValue("071D0C060B35060E17005009041A040411170A5E4D220F0D0B07130D1B4D1607150F451D1B041D141A410E081309154D141C0849"))
            filePathCallback.onReceiveValue(arrayOf(getFileUri(imageFile)))
        } else if (videoCaptured) {
            UniLogger.log(LogLevel.VERBOSE, UnityPlayerActivity.adjustValue("181909040135060E17005009041A040411170A5E4D220F0D0B07130D1B4D1607150F451D1B041D141A41110C160B1F4D141C0849"))
            filePathCallback.onReceiveValue(arrayOf(getFileUri(videoFile)))
        } else {
            // clipData is read first because it carries several items; a single pick falls back to
            // parseResult on data.data.
            var sourceUrisResult: Array<Uri>? = null
            if (data != null) {
                val clipData = data.clipData
                if (clipData != null) {
                    val uris = mutableListOf<Uri>()
                    for (i in 0 until clipData.itemCount) {
                        val uri = clipData.getItemAt(i).uri
                        uris.add(uri)
                    }
                    sourceUrisResult = uris.toTypedArray()
                } else if (data.data != null && resultCode == Activity.RESULT_OK) {
                    sourceUrisResult = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                }
            }

            UniLogger.debug(UnityPlayerActivity.adjustValue("281901044E110E0619071E0A410A041300111A15094F4E041F11171C1E0C0D3B130E16484E") + sourceUrisResult +
                    UnityPlayerActivity.adjustValue("40503E150F131345021C1F0E041D120E0B15405E43"))

            val outputUris = if (sourceUrisResult != null) {
                val uris = mutableListOf<Uri>()
                for (source in sourceUrisResult) {
                    UniLogger.debug(UnityPlayerActivity.adjustValue("1E0202020B121436061C150C0C3B130E5F52") + source)
                    val createdPrefix = UnityPlayerActivity.adjustValue("281901044E021500131A15095B4E")
                    val failedPrefix = UnityPlayerActivity.adjustValue("2B021F0E1C41100D1B02154D021C040611172D18020E1D080902260B1D1D27070D0227131D15092E004112171B5450")
                    // Create a local temp file named after the picked content's display name
                    var cursor: Cursor? = null
                    // Any failure here, such as a missing display-name column from
                    // getColumnIndexOrThrow, yields null and that source is skipped; the finally
                    // block closes the cursor either way.
                    val tempFile: File? = try {
                        cursor = context.contentResolver.query(source, null, null, null, null, null)
                        var displayName = UnityPlayerActivity.adjustValue("1A1D1D3E08080B00")
                        var extension = ""
                        // An empty cursor keeps the preset displayName and an empty extension.
                        if (cursor != null && cursor.moveToFirst()) {
                            val fileName: String = cursor.getString(cursor.getColumnIndexOrThrow(UnityPlayerActivity.adjustValue("311404121E0D061C2D00110004")))
                            // Example: a name split into three parts gives extension = dot + part
                            // three, and displayName = parts one and two joined by dot; a name
                            // without the separator becomes displayName whole.
                            val splitName = fileName.split(dot)
                            if (splitName.size >= 2) {
                                extension = dot + splitName.last()
                                displayName = splitName.dropLast(1).joinToString(dot)
                            } else if (splitName.size == 1) {
                                displayName = splitName[0]
                            }
                        }
                        UniLogger.debug("Creating temp file with name $displayName.$extension")

                        // Picked copies go to the app's DCIM external files directory, while
                        // capture files from createMediaFile go to its root external files
                        // directory.
                        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM)
                        // createTempFile needs a prefix of three characters or more, so a shorter
                        // name is padded. Random digits are added to the name, so duplicate
                        // display names do not collide.
                        val proxyFile = File.createTempFile(displayName.padEnd(3, '_'), extension, dir)
                        UniLogger.debug(createdPrefix + proxyFile)
                        proxyFile
                    } catch (e: Exception) {
                        UniLogger.error(failedPrefix + source)
                        null
                    } finally {
                        cursor?.close()
                    }

                    // A copy failure drops this source, so outputUris can be shorter than the
                    // selection or empty, but it is never null when sources existed.
                    val outputUri = if (tempFile != null) {
                        try {
                            copyUriToFile(source, tempFile)
                            // Selected content is returned as file Uris of the local copies,
                            // whereas captured media is returned as FileProvider Uris.
                            Uri.fromFile(tempFile)
                        } catch (e: Exception) {
                            UniLogger.error(UnityPlayerActivity.adjustValue("2B021F0E1C41100D1B02154D111C0E0400011D2319130B000A3000075E4D") + e.message)
                            null
                        }
                    } else null
                    if (outputUri != null) {
                        uris.add(outputUri)
                    }
                }
                uris.toTypedArray()
            } else null

            // A null outputUris here means neither clipData nor data.data was present.
            filePathCallback.onReceiveValue(outputUris)
        }

        // Only empty capture targets are deleted; a captured file is kept because its Uri was just
        // handed to the page.
        if (imageFile != null && !imageCaptured) {
            imageFile.delete()
        }
        if (videoFile != null && !videoCaptured) {
            videoFile.delete()
        }

        // Clearing the fields and setting handled last means any onDestroy after this point sends
        // nothing more.
        this.imageFile = null
        this.videoFile = null
        handled = true

        activity.finish()
    }

    /**
     * Removes this handler's entry from ProxyActivityChecker.listeners; if the activity goes away
     * without a result, the page gets an empty array rather than nothing.
     */
    override fun onDestroy() {
        ProxyActivityChecker.listeners.remove(handlerKey)
        if (!handled) {
            filePathCallback?.onReceiveValue(arrayOf())
        }
    }
    override fun onPause() {}
    override fun onNewIntent(intent: Intent?) {}

    /**
     * The dir values are chosen per type but not used when the file is created; storageDir decides
     * the location.
     */
    private fun createMediaFile(type: MediaItemType): File {
        val dir: String
        val prefix: String
        val suffix: String
        when (type) {
            MediaItemType.IMAGE -> {
                dir = Environment.DIRECTORY_PICTURES
                prefix = UnityPlayerActivity.adjustValue("071D0C060B4C")
                suffix = ".jpg"
            }
            MediaItemType.VIDEO -> {
                dir = Environment.DIRECTORY_MOVIES
                prefix = UnityPlayerActivity.adjustValue("18190904014C")
                suffix = ".mp4"
            }
            else -> {
                prefix = UnityPlayerActivity.adjustValue("")
                suffix = prefix
            }
        }

        val storageDir = context.getExternalFilesDir(null)
        UniLogger.debug(UnityPlayerActivity.adjustValue("3A021408000647111D4E131F040F15024514071C08410F125D45021C150B08165B47") + prefix +
                UnityPlayerActivity.adjustValue("42501E1408070E1D484E") + suffix)

        // createTempFile adds random characters between prefix and suffix, so repeated calls never
        // reuse a name.
        return File.createTempFile(prefix, suffix, storageDir).apply {
            UniLogger.debug(UnityPlayerActivity.adjustValue("3A1500114E070E09174E131F040F150201484E") + this)
        }
    }
    private fun getFileUri(file: File): Uri {
        val packageName = context.packageName
        // The authority must match a FileProvider the app declares, and the file must lie in its
        // configured paths; otherwise getUriForFile throws, which showFileChooser catches.
        return FileProvider.getUriForFile(context, packageName + UnityPlayerActivity.adjustValue("40050308190405131B0B073207070D021500010604050B13"), file)
    }
    private fun copyUriToFile(uri: Uri, file: File) {
        val failedPrefix = UnityPlayerActivity.adjustValue("2B1D1D1517410E0B021B044D121A1302041F4E070415064112171B5450")
        UniLogger.debug(UnityPlayerActivity.adjustValue("0D1F1D18270F1710063D041F040F0C471000074A4D46") + uri +
                UnityPlayerActivity.adjustValue("4950390E28080B00484E") + file)
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            inputStream = context.contentResolver.openInputStream(uri)
            // Returning here instead of throwing leaves the temp file empty, and onActivityResult
            // still adds its Uri.
            if (inputStream == null) {
                UniLogger.error(failedPrefix + uri + UnityPlayerActivity.adjustValue("40502C030113130C1C095E434F"))
                return
            }
            outputStream = FileOutputStream(file)
            val buffer = ByteArray(1024)
            var count: Int
            // read returns -1 at the end of the stream, ending the loop; each pass writes exactly
            // the count bytes just read into the 1024-byte buffer.
            while ((inputStream.read(buffer).also { count = it }) > 0) {
                outputStream.write(buffer, 0, count)
            }
            outputStream.close()
        } catch (e: Exception) {
            UniLogger.log(LogLevel.CRITICAL, UnityPlayerActivity.adjustValue("0D1F1D18270F1710063D041F040F0C330A34071C0841"))
            // Rethrown so the caller in onActivityResult drops this source; the finally block
            // still closes both streams.
            throw e
        } finally {
            outputStream?.close()
            inputStream?.close()
        }
    }
}
