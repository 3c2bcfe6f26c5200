package com.brinodex.vds.launch.userset.model

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.FileUriExposedException
import androidx.core.content.FileProvider
import com.brinodex.vds.utils.UriFileUtils
import java.io.File

/**
 * Mails a saved file: hands it to the system's send intent, whose chooser picks the mail app. A file
 * not in MediaStore goes as a content:// Uri of the app's FileProvider (file:// is refused from
 * Android 7 on).
 */
class MailModel(private val context: Context) {
    /** [callback] hears (sent, finished) once the chooser is opened or could not be. */
    fun sendMail(isChinese: Boolean, name: String, filePath: String, callback: (Boolean, Boolean) -> Unit) {
        val file = File(filePath)
        val uri = UriFileUtils.findAudioUriByPath(filePath)
            ?: FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("application/octet-stream")
            .putExtra(Intent.EXTRA_SUBJECT, name)
            .putExtra(Intent.EXTRA_TEXT, if (isChinese) "波形文件：${file.name}" else "Waveform file: ${file.name}")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val sent = try {
            context.startActivity(Intent.createChooser(intent, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: FileUriExposedException) {
            false
        }
        callback(sent, true)
    }
}
