/*
 * Restores the user's channel choice from a properties file and rewrites that file on later
 * changes. load takes the saver off RuntimeConfig's subscribers while it applies the stored values
 * and puts it back afterwards, so the restore itself never triggers a save. After that, every
 * change of the open list or of the selected channel rewrites the whole file from RuntimeConfig's
 * current state.
 */
package com.brinodex.vds.launch.userset.model

import com.brinodex.base.ChannelType
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.ScopeSettings
import event.ChangeListener
import ext.isMainChannel
import java.io.File
import java.util.Properties

/**
 * The user's choice of scope channels (CH1..CH4 open, the selected one), kept in userset.properties
 * under the scope storage: restored by [load] at start, saved whenever it changes after that.
 */
object UserSetModel {
    /**
     * A getter, so each read builds the path from the current ScopeSettings storage.
     */
    private val file get() = File(ScopeSettings.instance.storage, "userset.properties")

    private val saver = object : ChangeListener<RuntimeConfig.RuntimeConfigType> {
        override fun onChange(type: RuntimeConfig.RuntimeConfigType) {
            // Changes of any other config type are ignored.
            if (type == RuntimeConfig.RuntimeConfigType.OpenChannelList || type == RuntimeConfig.RuntimeConfigType.SelectedChannel) save()
        }
    }

    private val SCOPE_CHANNELS = listOf(ChannelType.CH1, ChannelType.CH2, ChannelType.CH3, ChannelType.CH4)

    fun load() {
        RuntimeConfig.removeSubscriber(saver)
        if (file.isFile) {
            val saved = Properties().apply { file.reader().use { load(it) } }
            saved.getProperty("openChannels")?.let { open ->
                val names = open.split(',')
                // All four channels are set: listed names are enabled and the rest disabled, so
                // "CH1,CH3" opens CH1 and CH3 and closes CH2 and CH4; an empty value closes all
                // four.
                SCOPE_CHANNELS.forEach { RuntimeConfig.setChannelEnabled(it, it.name in names) }
            }
            // A missing or unknown name leaves the current selection unchanged.
            saved.getProperty("selectedChannel")?.let { name -> SCOPE_CHANNELS.find { it.name == name }?.let { RuntimeConfig.selectedChannel = it } }
        }
        RuntimeConfig.addSubscriber(saver)
    }

    private fun save() {
        val values = Properties()
        // Only channels passing isMainChannel are written, as names joined by commas.
        values["openChannels"] = RuntimeConfig.openChannels.filter { it.isMainChannel() }.joinToString(",") { it.name }
        values["selectedChannel"] = RuntimeConfig.selectedChannel.name
        file.writer().use { values.store(it, null) }
    }
}
