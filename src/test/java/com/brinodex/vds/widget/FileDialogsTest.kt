/*
 * Runs Robolectric tests of the recording rename, delete and mail dialogs, of
 * UriFileUtils.copyTempToMediaStore, and of save-page flows driven through MainScreen. setUp
 * subscribes to the MainActivityViewModel's view events, so tapping a name field yields a
 * ShowTextInputEvent whose callback the tests call to enter text. Files are written to the scope's
 * save directory, which stays the same for the whole JVM, so tests delete what they create, and
 * providerRootAtRecordFolder points FileProvider's "record" root there so content URIs resolve.
 * Tests set SDK_INT to 35 to take the MediaStore paths, and NoStreamStore stands in as a media
 * provider that makes entries but opens no stream.
 */
package com.brinodex.vds.widget

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.record.SaveRecordDialog
import com.brinodex.vds.FakeMediaStore
import com.brinodex.vds.MainScreen
import com.brinodex.vds.PlainStorageRule
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.launch.userset.vm.RecordViewModel
import com.brinodex.vds.utils.UriFileUtils
import com.carscope.scope.R
import event.TextInputEvent
import event.TextInputRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The recording name, delete and mail dialogs, driven by their buttons and the text keyboard. */
@RunWith(RobolectricTestRunner::class)
class FileDialogsTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * Every view event in arrival order; the tests read the last input request and the sequence of
     * loading events.
     */
    private val events = mutableListOf<TextInputEvent>()
    private val records get() = ViewModelProvider(activity).get(RecordViewModel::class.java)
    private val dir get() = DeviceScope.vdsInstrument.plugins().waveformSource().saveDirectory()

    @get:Rule
    val plainStorage = PlainStorageRule()

    @Before
    fun setUp() {
        // UriFileUtils is initialised before any dialog or copy uses it.
        UriFileUtils.init(activity, activity.filesDir.path)
        ViewModelProvider(activity).get(MainActivityViewModel::class.java).viewEvents.subscribe { events += it }
    }

    /**
     * Runs queued main-thread work, so fragment transactions and the effects of clicks are
     * finished before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idling after show commits the transaction, so requireView works straight away.
     */
    private fun <T : DialogFragment> show(dialog: T): T = dialog.also { it.show(activity.supportFragmentManager, "dialog"); idle() }

    private fun click(dialog: DialogFragment, id: Int) {
        dialog.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** Taps the name field and returns what it asked the keyboard for. */
    private fun keyboard(dialog: DialogFragment, id: Int): TextInputRequest {
        click(dialog, id)
        // If the click raised anything other than a text-input request, the cast fails the test.
        return (events.last() as TextInputEvent.ShowTextInputEvent).value
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The scope's record folder is the first test's files dir (DeviceScope is one per JVM): the provider's root follows it. */
    private fun providerRootAtRecordFolder() {
        // FileProvider's private getPathStrategy is reached by reflection to get the strategy for
        // this authority.
        val strategy = ReflectionHelpers.callStaticMethod<Any>(androidx.core.content.FileProvider::class.java, "getPathStrategy", // reads file_paths.xml
            ReflectionHelpers.ClassParameter.from(android.content.Context::class.java, activity),
            ReflectionHelpers.ClassParameter.from(String::class.java, "com.carscope.scope.fileprovider"))
        ReflectionHelpers.getField<HashMap<String, File>>(strategy, "mRoots")["record"] = dir.canonicalFile
    }

    @Test
    fun renamesRecordingThroughKeyboardAndRefusesEmptyOrTakenNames() {
        // The field shows the name without .wav, and the name limit is 21 characters.
        val old = File(dir, "record.wav").apply { writeText("LAUNCH") }
        File(dir, "other.wav").writeText("LAUNCH")
        val dialog = show(SaveRecordDialog().apply { setRecordFilePath(old.path); setSaveMode(1) })
        assertEquals("record", dialog.requireView().findViewById<TextView>(R.id.save_record_file_name).text.toString())
        val request = keyboard(dialog, R.id.save_record_file_name)
        assertEquals(21, request.digitLimit)

        // An empty name and a taken name each raise only a toast: the file keeps its old name and
        // the dialog stays open.
        request.callback.onValue("")
        click(dialog, R.id.save_record_save_btn)
        assertEquals(activity.getString(R.string.main_menu_userset_save_set_hint), toast())
        request.callback.onValue("other")
        click(dialog, R.id.save_record_save_btn)
        assertEquals(activity.getString(R.string.msgSaveNameExisted, "other"), toast())
        assertTrue(old.exists() && dialog.isAdded)

        // A free name renames the file, signals the rename, and closes the dialog.
        request.callback.onValue("trip")
        click(dialog, R.id.save_record_save_btn)
        assertTrue(File(dir, "trip.wav").exists())
        assertFalse(old.exists())
        assertEquals(activity.getString(R.string.save_toast_rechristen_succeed), toast())
        assertEquals(true, records.renameSignal.value)
        assertFalse(dialog.isAdded)
        // Both files are removed because the save directory is shared with later tests.
        File(dir, "trip.wav").delete()
        File(dir, "other.wav").delete()
    }

    @Test
    fun deletesRecordingsWithOneFinishAndMailsAFile() {
        val files = listOf("a", "b").map { File(dir, "$it.wav").apply { writeText("LAUNCH") } }
        val delete = show(DeleteWaveformDialog(ArrayList(files.map { it.path })))
        // All rows are ticked. Deleting both files must raise exactly one success toast.
        delete.requireView().touchables.filterIsInstance<android.widget.CheckBox>().forEach { it.performClick() }
        click(delete, R.id.bt_delete)
        assertTrue(files.none { it.exists() })
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(activity.getString(R.string.save_toast_delete_succeed), toast())
        assertEquals(true, records.fileDeleted.value)
        assertFalse(delete.isAdded)

        // Under scoped storage each file is deleted through MediaStore; the dialog still finishes once.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        click(show(DeleteWaveformDialog(arrayListOf("/x/Record_1.wav", "/x/Record_2.wav"))), R.id.bt_delete)
        // The paths under /x do not exist, and the count rising by one means the second dialog
        // also raised a single toast.
        assertEquals(2, ShadowToast.shownToastCount())

        val file = File(dir, "mail.wav").apply { writeText("LAUNCH") }
        providerRootAtRecordFolder()
        val mail = show(MailNameDialog(file.path))
        // Confirming before a name is entered only raises the hint toast. The mail name limit is
        // 30 characters.
        click(mail, R.id.bt_confirm)
        assertEquals(activity.getString(R.string.save_mail_hint), toast())
        val request = keyboard(mail, R.id.tv_mail_name)
        assertEquals(30, request.digitLimit)
        request.callback.onValue("trip")
        click(mail, R.id.bt_confirm)
        // The chooser wraps an ACTION_SEND carrying the typed name as its subject and the file's
        // content URI as its stream.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("trip", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(Uri.parse("content://com.carscope.scope.fileprovider/record/mail.wav"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(activity.getString(R.string.save_mail_succeed), toast())
        // The loading indicator is shown once and then hidden once while the mail is prepared.
        assertEquals(listOf(true, false), events.filterIsInstance<TextInputEvent.ShowLoadingEvent>().map { it.show })
        assertFalse(mail.isAdded)
        file.delete()
    }

    @Test
    fun aCopyToDownloadsThatFailsLeavesNoEmptyEntry() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) // Downloads entries from API 30
        // A missing file fails before any entry is made, so the single insert and single delete
        // counted below come from the folder case.
        assertFalse(UriFileUtils.copyTempToMediaStore(File(activity.cacheDir, "missing.wav"), "record", "missing.wav"))
        // a folder passes the read check and fails the copy: its entry is made, then deleted
        assertFalse(UriFileUtils.copyTempToMediaStore(activity.cacheDir, "record", "folder.wav"))
        assertEquals(1, shadowOf(activity.contentResolver).insertStatements.size)
        assertEquals(1, shadowOf(activity.contentResolver).deletedUris.size)
        // an entry that opens no stream: false, and the recording stays in its temp file
        Robolectric.setupContentProvider(NoStreamStore::class.java, "media")
        val temp = File(activity.cacheDir, "kept.wav").apply { writeText("LAUNCH") }
        assertFalse(UriFileUtils.copyTempToMediaStore(temp, "record", temp.name))
        assertTrue(temp.exists())
    }

    @Test
    fun savePageMailsTheChosenRecordingAsAContentUri() {
        val screen = MainScreen()
        // Save page item 5 opens the file panel for mailing, and choosing b.wav opens the mail
        // dialog for that file.
        listOf("a", "b").forEach { File(dir, "$it.wav").writeText("LAUNCH") }
        providerRootAtRecordFolder()
        screen.tapSavePage(5)
        screen.choose(screen.shown<FileSelectionPanel>(), "b.wav")
        val mail = screen.shown<MailNameDialog>()
        screen.tap(mail, R.id.tv_mail_name)
        screen.type("T")
        screen.tap(mail, R.id.bt_confirm)
        val send = shadowOf(screen.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("content://com.carscope.scope.fileprovider/record/b.wav"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        screen.close()
    }

    @Test
    fun deleteRecordingsRemovesOnlyTheTickedOnes() {
        val screen = MainScreen()
        val files = listOf("a", "b", "c").map { File(dir, "$it.wav").apply { writeText("LAUNCH") } }
        // Item 4 opens the delete dialog. Tapping the b.wav row ticks only that file, so the
        // exists list is true, false, true.
        screen.tapSavePage(4)
        val delete = screen.shown<DeleteWaveformDialog>()
        screen.tap(delete.requireView(), "b.wav")
        screen.tap(delete, R.id.bt_delete)
        assertEquals(listOf(true, false, true), files.map { it.exists() })
        files.forEach { it.delete() }
        screen.close()
    }

    @Test
    fun newNameAfterRecordingRenamesTheDownloadsEntry() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        // FakeMediaStore records the Downloads entries, so the name saved after recording can be
        // queried.
        val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        val screen = MainScreen()
        screen.tapSavePage(1)
        screen.tapSavePage(1)
        screen.await("recording named") { screen.activity.supportFragmentManager.fragments.any { it is SaveRecordDialog } }
        val dialog = screen.shown<SaveRecordDialog>()
        screen.tap(dialog, R.id.save_record_file_name)
        screen.type("X", 1)
        screen.tap(dialog, R.id.save_record_save_btn)
        assertEquals(activity.getString(R.string.save_toast_record_succeed), toast())
        val name = store.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf("_display_name"), null, null, null).use { it.moveToFirst(); it.getString(0) }
        // The default Record_ name plus thirteen digits must gain the typed X before .wav. The
        // name is passed as the message so a failure shows it.
        assertTrue(name, name.matches(Regex("Record_\\d{13}X\\.wav")))
        screen.close()
    }

    @Test
    fun openingAWaveformOrEmptyWavAsksForTheRightFile() {
        val screen = MainScreen()
        // One file starts with a RIFF/WAVE header instead of LAUNCH, and the other is empty; both
        // must get the select-right-file toast.
        val riff = File(dir, "wave.wav").apply { writeBytes("RIFF\u0024\u0000\u0000\u0000WAVEfmt ".toByteArray()) }
        listOf(riff, File(dir, "empty.wav").apply { writeBytes(ByteArray(0)) }).forEach {
            // Resetting the toasts makes the check below see only the toast from this round.
            ShadowToast.reset()
            screen.tapSavePage(3)
            screen.tap(screen.shown<FileSelectorDialog>(), R.id.panel_ok)
            val request = shadowOf(screen.activity).nextStartedActivityForResult
            // The picker launched by panel_ok is answered with the file's Uri, as the system
            // picker would.
            shadowOf(screen.activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(it)))
            screen.idle()
            assertEquals(activity.getString(R.string.save_select_right_file), toast())
            it.delete()
        }
        screen.close()
    }
}

/** A Downloads store that makes entries but opens no stream for them. */
class NoStreamStore : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every insert succeeds with id 1, so a copy makes its entry and only then finds no stream.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, 1)
    /**
     * A null descriptor is the no-stream case the test relies on.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}
