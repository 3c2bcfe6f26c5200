/*
 * Test helpers that drive the real MainActivity under Robolectric as a user would. Every tap is a
 * performClick followed by stepping the main looper, so the UI work a click posts runs before the
 * next tap. await alternates real sleeps with looper steps so the app's worker threads can finish.
 * Uncaught worker exceptions are collected and only checked in close, which must be called last
 * and also stops the running device flow. FakeMediaStore keeps MediaStore rows in an in-memory
 * SQLite table and serves their files from cacheDir.
 */
package com.brinodex.vds

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.brinodex.vds.launch.MainActivity
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.widget.TopMenuWrapperView
import com.carscope.scope.R
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** MainActivity as the app starts it; a worker thread's exception (Bugly would end the JVM) fails [close]. */
class MainScreen {
    /**
     * Any failing thread writes to this list and the test thread reads it, so it must be a
     * thread-safe list.
     */
    private val failures = CopyOnWriteArrayList<Throwable>()
    val activity: MainActivity

    init {
        // The handler is installed before the activity is built, so exceptions from threads
        // started during setup are collected too.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failures += e.also { it.printStackTrace() } }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets worker threads run (real time) while the main looper keeps stepping. */
    fun await(what: String, done: () -> Boolean) {
        // The deadline is ten seconds of wall-clock time. Each pass sleeps 20 ms for worker
        // threads and then advances the main looper's clock 20 ms, until done holds or the
        // assertion fails.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle(20)
        }
    }

    /**
     * single() throws unless exactly one fragment of type T is attached, so a missing panel and a
     * doubled panel both fail.
     */
    inline fun <reified T : DialogFragment> shown(): T = activity.supportFragmentManager.fragments.filterIsInstance<T>().single()

    fun tap(view: View) = view.performClick().also { idle() }

    fun tap(dialog: DialogFragment, id: Int) = tap(dialog.requireView().findViewById(id))

    /** Taps the control under [root] labelled [text]. */
    fun tap(root: View, text: String) = tap(root.touchables.single { (it as? TextView)?.text == text })

    /** Taps button [index] of the save/record page, opening its tab when the drawer is shut. */
    fun tapSavePage(index: Int) {
        val drawer = activity.findViewById<TopMenuWrapperView>(R.id.top_menu_wrapper)
        // Adapter position 2 of the top tab list opens this page. The view holder is null, and !!
        // throws, if that row is not laid out.
        if (!drawer.isOpened()) tap(activity.findViewById<RecyclerView>(R.id.top_tab_recycleview).findViewHolderForAdapterPosition(2)!!.itemView)
        // index counts the direct children of the drawer's first child.
        tap((drawer.getChildAt(0) as ViewGroup).getChildAt(index))
    }

    fun choose(panel: DialogFragment, option: String) {
        tap(panel.requireView(), option)
        tap(panel, R.id.panel_ok)
    }

    /** Types [keys] on the app's keyboard after [deletes] deletes, and confirms. */
    fun type(keys: String, deletes: Int = 0) {
        // The keyboard is the single shown TopBarPanel. Deletes run before any key, so existing
        // text can be cleared before the new keys are typed.
        val keyboard = shown<topbar.TopBarPanel>().requireView()
        repeat(deletes) { tap(keyboard.findViewById(R.id.top_bar_delete)) }
        keys.forEach { tap(keyboard, it.toString()) }
        tap(keyboard.findViewById(R.id.top_bar_ok))
    }

    fun close() {
        // The flow is stopped first so its threads stop producing; the collected failures are
        // checked only after that.
        DeviceScope.stopCurrentFlow()
        assertTrue("worker thread failed: $failures", failures.isEmpty())
    }
}

/** MediaStore as one table for Downloads, Audio and Files rows; an entry's _data lies under cacheDir. */
class FakeMediaStore : ContentProvider() {
    /**
     * create(null) opens an in-memory database, so rows last only as long as this provider
     * instance. Columns other than _id have no declared type.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name, relative_path, _data, date_modified)")
    }

    /**
     * If the URI's last segment is a number, only that row is addressed and the caller's selection
     * is ignored. For a last segment of 7 the clause is "_id = 7". Otherwise the selection applies
     * to the whole table.
     */
    private fun where(uri: Uri, selection: String?) = uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" } ?: selection

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // A slash is appended so relative_path joins directly with the display name. For example,
        // relative_path "Download" and name "a.wav" give a _data of cacheDir/Download/a.wav.
        val row = ContentValues(values).apply { put("relative_path", getAsString("relative_path") + "/") }
        row.put("_data", File(context!!.cacheDir, row.getAsString("relative_path") + row.getAsString("_display_name")).path)
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("files", projection, where(uri, selection), args, null, null, sort)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = db.update("files", values, where(uri, selection), args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("files", where(uri, selection), args)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Reads _data of the addressed row. The result of moveToFirst is not checked, so a URI
        // with no matching row throws at getString.
        val file = File(query(uri, arrayOf("_data"), null, null, null).use { it.moveToFirst(); it.getString(0) })
        // insert only records the path, so the folders under cacheDir are created on the first
        // open.
        file.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null
}
