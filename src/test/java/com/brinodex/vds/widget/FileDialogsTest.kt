package com.brinodex.vds.widget

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.record.SaveRecordDialog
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
    private val events = mutableListOf<TextInputEvent>()
    private val records get() = ViewModelProvider(activity).get(RecordViewModel::class.java)
    private val dir get() = DeviceScope.vdsInstrument.plugins().waveformSource().saveDirectory()

    @get:Rule
    val plainStorage = PlainStorageRule()

    @Before
    fun setUp() {
        UriFileUtils.init(activity, activity.filesDir.path)
        ViewModelProvider(activity).get(MainActivityViewModel::class.java).viewEvents.subscribe { events += it }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : DialogFragment> show(dialog: T): T = dialog.also { it.show(activity.supportFragmentManager, "dialog"); idle() }

    private fun click(dialog: DialogFragment, id: Int) {
        dialog.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** Taps the name field and returns what it asked the keyboard for. */
    private fun keyboard(dialog: DialogFragment, id: Int): TextInputRequest {
        click(dialog, id)
        return (events.last() as TextInputEvent.ShowTextInputEvent).value
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun renamesRecordingThroughKeyboardAndRefusesEmptyOrTakenNames() {
        val old = File(dir, "record.wav").apply { writeText("LAUNCH") }
        File(dir, "other.wav").writeText("LAUNCH")
        val dialog = show(SaveRecordDialog().apply { setRecordFilePath(old.path); setSaveMode(1) })
        assertEquals("record", dialog.requireView().findViewById<TextView>(R.id.save_record_file_name).text.toString())
        val request = keyboard(dialog, R.id.save_record_file_name)
        assertEquals(21, request.digitLimit)

        request.callback.onValue("")
        click(dialog, R.id.save_record_save_btn)
        assertEquals(activity.getString(R.string.main_menu_userset_save_set_hint), toast())
        request.callback.onValue("other")
        click(dialog, R.id.save_record_save_btn)
        assertEquals(activity.getString(R.string.msgSaveNameExisted, "other"), toast())
        assertTrue(old.exists() && dialog.isAdded)

        request.callback.onValue("trip")
        click(dialog, R.id.save_record_save_btn)
        assertTrue(File(dir, "trip.wav").exists())
        assertFalse(old.exists())
        assertEquals(activity.getString(R.string.save_toast_rechristen_succeed), toast())
        assertEquals(true, records.renameSignal.value)
        assertFalse(dialog.isAdded)
        File(dir, "trip.wav").delete()
        File(dir, "other.wav").delete()
    }

    @Test
    fun deletesRecordingsWithOneFinishAndMailsAFile() {
        val files = listOf("a", "b").map { File(dir, "$it.wav").apply { writeText("LAUNCH") } }
        val delete = show(DeleteWaveformDialog(ArrayList(files.map { it.path })))
        click(delete, R.id.bt_delete)
        assertTrue(files.none { it.exists() })
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(activity.getString(R.string.save_toast_delete_succeed), toast())
        assertEquals(true, records.fileDeleted.value)
        assertFalse(delete.isAdded)

        // Under scoped storage each file is deleted through MediaStore; the dialog still finishes once.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        click(show(DeleteWaveformDialog(arrayListOf("/x/Record_1.wav", "/x/Record_2.wav"))), R.id.bt_delete)
        assertEquals(2, ShadowToast.shownToastCount())

        val file = File(dir, "mail.wav").apply { writeText("LAUNCH") }
        val mail = show(MailNameDialog(file.path))
        click(mail, R.id.bt_confirm)
        assertEquals(activity.getString(R.string.save_mail_hint), toast())
        val request = keyboard(mail, R.id.tv_mail_name)
        assertEquals(30, request.digitLimit)
        request.callback.onValue("trip")
        click(mail, R.id.bt_confirm)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("trip", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(Uri.fromFile(file), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(activity.getString(R.string.save_mail_succeed), toast())
        assertEquals(listOf(true, false), events.filterIsInstance<TextInputEvent.ShowLoadingEvent>().map { it.show })
        assertFalse(mail.isAdded)
        file.delete()
    }

    @Test
    fun aCopyToDownloadsThatFailsLeavesNoEmptyEntry() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) // Downloads entries from API 30
        assertFalse(UriFileUtils.copyTempToMediaStore(File(activity.cacheDir, "missing.wav"), "record", "missing.wav"))
        // a folder passes the read check and fails the copy: its entry is made, then deleted
        assertFalse(UriFileUtils.copyTempToMediaStore(activity.cacheDir, "record", "folder.wav"))
        assertEquals(1, shadowOf(activity.contentResolver).insertStatements.size)
        assertEquals(1, shadowOf(activity.contentResolver).deletedUris.size)
    }
}
