/*
 * Keeps the slot paths in refs.properties under the settings' storage folder, loaded once by the
 * shared instance and written back whole on each setRef.
 */
package persist

import com.brinodex.vds.launch.scope.ScopeSettings
import java.io.File
import java.util.Properties

/** The reference slots R1..R4 (slot 0..3): each holds the path of the WAV file stored into it. */
class Storage private constructor(private val file: File) {
    private val slots = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    /**
     * Null for a slot never set.
     */
    fun getRef(slot: Int): String? = slots.getProperty("ref$slot")

    fun setRef(slot: Int, data: String) {
        slots.setProperty("ref$slot", data)
        file.parentFile?.mkdirs()
        file.outputStream().use { slots.store(it, null) }
    }

    fun setRefFile(slot: Int, path: String) = setRef(slot, path)

    companion object {
        private var instance: Storage? = null

        // The instance is created on first use, without locking.
        fun getInstance(): Storage =
            instance ?: Storage(File(ScopeSettings.instance.storage, "refs.properties")).also { instance = it }
    }
}
