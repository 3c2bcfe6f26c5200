/*
 * Manages files under Download/smart/<subfolder> through MediaStore: it creates, fills, lists,
 * opens, reads back, renames and deletes entries via one shared ContentResolver. init must run
 * before any other method, and deleteRequestLauncher must be assigned before a delete or rename
 * can meet a RecoverableSecurityException. When that happens, the launcher starts a consent
 * request and the pending fields record what to do next. The caller's result handler then calls
 * handleDeleteResult, which retries the delete or runs the pending callbacks and clears the state.
 * copyTempToMediaStore and copyExternalToTempFile move bytes between a local File and a Downloads
 * entry found by folder and display name.
 */
package com.brinodex.vds.utils

import android.annotation.SuppressLint
import android.app.RecoverableSecurityException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * 文件工具类
 */
object UriFileUtils {

    /**
     * Chooses the branch handleDeleteResult takes after a consent request: Ref and Record retry
     * deleteMediaFile in subfolder "refdefault" or "record", and Rename runs pendingBooleanAction.
     */
    enum class DeleteType { Ref, Record, Rename }

    /**
     * Set only by init; any method that reaches it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contentResolver: ContentResolver
    /**
     * Stored by init; other code can read it, but only this object can set it.
     */
    lateinit var externalFilesDir: String
        private set
    /**
     * Set together with pendingFileName right after a consent request is launched; null means no
     * request is waiting, so handleDeleteResult only clears state.
     */
    private var pendingDeleteType: DeleteType? = null
    private var pendingFileName: String? = null
    /**
     * Must be assigned from outside before deleteMediaFile or renameMediaFile can request consent,
     * because both call launch on it.
     */
    lateinit var deleteRequestLauncher: ActivityResultLauncher<IntentSenderRequest>

    /**
     * Used only in the Ref branch: it turns the success flag into the string passed to
     * pendingStringCallback, and both are cleared afterwards.
     */
    var pendingBoolToString: ((Boolean) -> String)? = null

    var pendingStringCallback: ((String) -> Unit)? = null

    /**
     * Runs in the Record branch only when success is false, after the retry; when success is true
     * it stays set.
     */
    var pendingAction: (() -> Unit)? = null

    /**
     * Invoked in the Rename branch when success is false; its Boolean result is discarded.
     */
    var pendingBooleanAction: (() -> Boolean)? = null

    /** 按挂起的类型处理授权请求返回的结果 */
    fun handleDeleteResult(success: Boolean) {
        // The type stored by the last consent request picks the branch; null means no delete or
        // rename is waiting.
        when (pendingDeleteType) {

            DeleteType.Ref -> {
                if (!success) {
                    pendingFileName?.let {
                        // MainActivity passes false when consent was granted (RESULT_OK), so the
                        // delete is retried once with the same name. That retry can raise another
                        // consent request.
                        deleteMediaFile("refdefault", it, pendingDeleteType!!)
                    }
                }
                // The string comes from the success flag passed in, not from the retry's return
                // value.
                val result = pendingBoolToString?.invoke(success)
                pendingBoolToString = null
                pendingStringCallback?.invoke(result!!)
                pendingStringCallback = null
            }

            DeleteType.Record -> {
                if (!success) {
                    pendingFileName?.let {
                        // Same retry as Ref, but in the "record" subfolder; a second consent
                        // request here stores new pending state, which the clearing below then
                        // erases.
                        deleteMediaFile("record", it, pendingDeleteType!!)
                    }
                    // Runs after the retry is started, whether the retry deleted the file or asked
                    // for consent again.
                    pendingAction?.invoke()
                    // 清空状态
                    pendingAction = null
                }
            }

            // renameMediaFile stores no file name, so nothing is retried here; only the caller's
            // action runs.
            DeleteType.Rename -> {
                if (!success) {
                    pendingBooleanAction?.invoke()
                    pendingBooleanAction = null
                }
            }

            null -> {
            }
        }
        // This runs after the retry above, so any name or type the retry stored is cleared here as
        // well.
        pendingFileName = null // 清空状态
        pendingDeleteType = null
    }


    /**
     * Must be called before any other method here, because every MediaStore call goes through the
     * resolver stored here.
     */
    fun init(context: Context, filesDir: String) {
        this.contentResolver = context.contentResolver
        this.externalFilesDir = filesDir
    }
    /**
     * 向系统 MediaStore 插入一个新的公共目录（Downloads）文件项，并返回对应的 Uri。
     *
     * Android Q 起启用了 Scoped Storage（分区存储），不能再直接通过文件路径读写外部存储，
     * 所以需要通过 MediaStore API 进行操作。仅在 Android 11 (API 30) 及以上执行插入。
     *
     * @param subFolders 子目录名，拼在 `Download/smart/` 目录后面，比如 "record" 或 "refdefault"
     * @param fileName 文件名，例如 "myNote.txt"
     * @return 插入到 MediaStore 成功后的 Uri；插入失败或系统版本低于 API 30 则返回 null
     */
    fun insertDownloadUri(subFolders: String, fileName: String): Uri? {
        // No trailing slash is written, e.g. "record" gives "Download/smart/record".
        val relativePath = "Download/smart/$subFolders"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)     // 文件名
            put(MediaStore.Downloads.RELATIVE_PATH, relativePath) // 文件在公共目录下的子路径
        }

        // Below API 30 nothing is inserted and null is returned, which makes copyTempToMediaStore
        // return false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        } else {
            null
        }
    }

    /**
     * 将外部存储文件删除（通过 MediaStore）
     *
     * 使用 MediaStore 方式删除 Download/smart 下的指定子目录中的指定文件。
     * 支持 Android 10+（Q）及以上版本的分区存储机制。
     *
     * @param subFolders 子目录名（如 "record" 或 "refdefault"）
     * @param fileName 要删除的文件名
     * @return 如果是 try catch 中未知异常,并未处理，故都以为成功。
     */
    fun deleteMediaFile(subFolders: String, fileName: String,deleteType:DeleteType): Boolean {
        // Only the audio collection is searched, so a matching non-audio file in the folder is
        // never found or deleted.
        val audioExternalUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.RELATIVE_PATH,
            MediaStore.Audio.Media.DISPLAY_NAME
        )

        val selection =
            "${MediaStore.Audio.Media.RELATIVE_PATH} = ? AND ${MediaStore.Audio.Media.DISPLAY_NAME} = ?"
        // Exact match: for "record" and "a.m4a" the row must have RELATIVE_PATH
        // "Download/smart/record/" and DISPLAY_NAME "a.m4a"; only the first matching row is
        // deleted.
        val selectionArgs = arrayOf("Download/smart/$subFolders/", fileName)

        val query = contentResolver.query(
            audioExternalUri, projection, selection, selectionArgs, null
        )

        // Returns false only when consent was requested. It returns true for a deletion, for no
        // match, for a null cursor and for any other exception.
        query?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val mediaId = cursor.getLong(idColumn)
                val deleteUri = ContentUris.withAppendedId(audioExternalUri, mediaId)
                try {
                    contentResolver.delete(deleteUri, null, null)
                    println("---文件通过MediaStore删除成功: $deleteUri")

                    return true
                } catch (e: SecurityException) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val recoverable = e as? RecoverableSecurityException
                        if (recoverable != null) {
                            val intentSender = recoverable.userAction.actionIntent.intentSender
                            val request = IntentSenderRequest.Builder(intentSender).build()
                            // After launch, the pending fields tell handleDeleteResult which
                            // branch to run and which name to retry.
                            deleteRequestLauncher.launch(request)
                            pendingDeleteType = deleteType
                            pendingFileName = fileName

                            return false
                        } else {
                            return true
                        }
                    }
                } catch (e: Exception) {
                    println("删除失败: ${e.message}")
                    return true
                }
            } else {
                println("未找到文件")
                return true
            }
        }
        return true
    }

    @SuppressLint("Range")
    fun listDownloadFiles(subFolders: String): List<File> {
        val fileList = mutableListOf<File>()
        // Projection null returns every column, so DATA is available below.
        val uri = MediaStore.Files.getContentUri("external")
        val projection = null
        // The trailing % makes this a prefix match: "record" also matches
        // "Download/smart/record2/" and any nested folder. The name pattern "%" matches any
        // non-null name.
        val relative = "Download/smart/$subFolders%"
        val selection = "${MediaStore.Downloads.RELATIVE_PATH} LIKE ? AND ${MediaStore.Images.Media.DISPLAY_NAME} LIKE ?"
        val selectionArgs = arrayOf(relative,"%")
        // 按时间降序
        val sortOrder = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
        // Newest first by DATE_MODIFIED. Each row becomes a File built from its DATA path, and the
        // file's existence is not checked.
        val query = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
        query?.use {
            while (it.moveToNext()) {
                val filePath = it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                fileList.add(File(filePath))
            }
        }
        println("---fileList:$fileList")
        return fileList
    }

    /**
     * 将 tempFile 内容复制到公共下载目录（Download/smart/subFolders/）。
     *
     * 在 Android Q+ 上必须通过 MediaStore 向 Downloads 写文件。
     *
     * @param tempFile 本地的临时 File
     * @param subFolders 在 smart 下的子目录名
     * @param fileName   最终在 Download/smart/subFolders 下的文件名
     * @return 写入流程完成返回 true；无法创建目标项、临时文件不可读或出现 IO 异常返回 false
     */
    fun copyTempToMediaStore(
        tempFile: File,
        subFolders: String,
        fileName: String
    ): Boolean {
        println("---tempFile:" + tempFile.absolutePath)
        // 1. 检查临时文件是否存在且可读
        if (!tempFile.exists()|| !tempFile.canRead()) {
            println("---临时文件不存在或无法读取：${tempFile.absolutePath}")
            return false
        }
        // 1. 插入到 MediaStore，拿到一个可写的 Uri
        val outUri: Uri? = insertDownloadUri(subFolders, fileName)
        // No URI means no entry to clean up, so the method just returns false.
        if (outUri == null) return false

        var inputStream: FileInputStream? = null
        var outputStream: OutputStream? = null
        return try {
            println("----tempFile.length()："+tempFile.length()/1024)
            // 2. 用 ContentResolver 打开 OutputStream
            outputStream = contentResolver.openOutputStream(outUri)
            outputStream?.let { out ->
                // 3. 将临时文件内容拷贝到目标流
                val input = FileInputStream(tempFile)
                inputStream = input
                // Copies in 4 KiB chunks straight from the temp file to the new entry.
                input.copyTo(out, bufferSize = 4 * 1024)
                out.flush()
            } ?: run {
                // 无法打开流，删除刚才插入的可能空文件
                println("无法打开目标文件的 OutputStream。")
                // Removes the empty entry just inserted; the return inside run exits the whole
                // method, and finally still closes the streams.
                contentResolver.delete(outUri, null, null)
                return false
            }

            // 4. 复制完毕后，删除临时文件
            tempFile.delete()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            println("---写入外部文件时发生 IO 异常：${e.message}")
            // 出现异常时删除刚才插入的 Uri
            contentResolver.delete(outUri, null, null)
            false
        } finally {
            // finally runs on every path, including the early return, so both streams are closed.
            inputStream?.close()
            outputStream?.close()
        }
    }

    /**
     * Looks up an audio row whose DATA column equals the absolute path. It returns
     * EXTERNAL_CONTENT_URI with the row id appended, or null when there is no row or no cursor.
     */
    fun findAudioUriByPath(filePath: String): Uri? {
        val projection = arrayOf(MediaStore.Audio.Media._ID)
        val selection = "${MediaStore.Audio.Media.DATA} = ?"
        val selectionArgs = arrayOf(filePath)

        contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection, selection, selectionArgs, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                return Uri.withAppendedPath(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id.toString()
                )
            }
        }
        return null
    }

    @SuppressLint("Range")
    fun openExternalInputStream(subFolders: String, fileName: String): InputStream? {
        var targetUri: Uri? = null

        try {
            val audioFileList = mutableListOf<File>()
            // 查询外部音频文件
            val uri = MediaStore.Files.getContentUri("external")
            val projection = null
            val relative = "Download/smart/$subFolders%"
            val selection =
                "${MediaStore.Downloads.RELATIVE_PATH} LIKE ? AND ${MediaStore.Images.Media.DISPLAY_NAME} = ?"
            // The folder is a prefix match: insertDownloadUri writes RELATIVE_PATH with no trailing
            // "/", while the system's provider adds one. The name is matched exactly.
            val selectionArgs = arrayOf(relative, fileName)
            // 按时间降序
            val sortOrder = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"

            // Sorted newest first and stopped after the first row, so when several rows match, the
            // most recently modified one is opened.
            contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
                while (cursor.moveToNext()) {
                    // 获取显示名称和文件ID
                    val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
                    val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID))

                    // 生成内容URI
                    targetUri = Uri.withAppendedPath(
                        MediaStore.Files.getContentUri("external"),
                        id.toString()
                    )

                    val filePath = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    )

                    break
                }
            }
        } catch (e: Exception) {
            // Query errors are printed and swallowed, which leaves targetUri null and makes the
            // result null.
            e.printStackTrace()
        }

        return targetUri?.let {
            // This call is outside the try, so an exception from opening the stream reaches the
            // caller.
            contentResolver.openInputStream(it)
        }
    }

    /**
     * 修改已有 Uri 对应的文件显示名称（相当于重命名）。
     *
     * 对于分区存储模式下不属于本 App 创建的文件，直接写 DISPLAY_NAME 会抛 RecoverableSecurityException，
     * 需要将该异常捕获并发起授权请求。
     *
     * @param originalUri 要修改显示名称的文件对应的 MediaStore Uri
     * @param newDisplayName 新的显示名称（带扩展名）
     */
    fun renameMediaFile(
        originalUri: Uri,
        newDisplayName: String
    ): Boolean {
        // Only DISPLAY_NAME changes; the entry keeps its folder.
        val values = ContentValues().apply {
            // 修改 DISPLAY_NAME，相当于 “重命名”
            put(MediaStore.MediaColumns.DISPLAY_NAME, newDisplayName)
        }

        try {
            // The count of updated rows is ignored, so a URI that matches no row still returns
            // true.
            contentResolver.update(originalUri, values, null, null)
        } catch (e: SecurityException) {
            // 分区存储模式下，不属于本 App 的文件如果要直接写 DISPLAY_NAME，
            // 会抛出 RecoverableSecurityException
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val recoverable = e as? RecoverableSecurityException
                if (recoverable != null) {
                    // 发起授权请求
                    val intentSender = recoverable.userAction.actionIntent.intentSender
                    val request = IntentSenderRequest.Builder(intentSender).build()
                    deleteRequestLauncher.launch(request)
                    // No file name is stored, so after consent handleDeleteResult only runs
                    // pendingBooleanAction; the caller must set it to redo the rename.
                    pendingDeleteType = DeleteType.Rename
                    return false
                } else {
                    return true
                }
            } else {
                // Android 10 以下默认没有分区存储限制，理论上不会走到这里
                return true
            }
        } catch (e: Exception) {
            // Any other failure is reported as success.
            return true
        }
        return true
    }

    /** 从 Uri 读取到外部私有目录 recordTempFile */
    fun copyExternalToTempFile(
        recordTempFile: File,
        subFolders:String,
        fileName: String
    ): File? {
        // Returns null when no entry matches. An exception thrown while opening the stream is not
        // caught here.
        val stream: InputStream = openExternalInputStream( subFolders,fileName) ?: return null
        var fos: FileOutputStream? = null
        return try {
            // Overwrites recordTempFile from the start.
            fos = FileOutputStream(recordTempFile)
            val buf = ByteArray(4 * 1024)
            var len: Int
            // Reads up to 4 KiB at a time until read returns -1, writing only the len bytes
            // actually read.
            while (stream.read(buf).also { len = it } != -1) {
                fos.write(buf, 0, len)
            }
            fos.flush()
            recordTempFile
        } catch (e: IOException) {
            e.printStackTrace()
            println("读取外部文件到临时文件时发生 IO 异常：${e.message}")
            // The partial temp file is deleted so a caller never gets a truncated copy.
            recordTempFile.delete()
            null
        } finally {
            stream.close()
            fos?.close()
        }
    }

}
