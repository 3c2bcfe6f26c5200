/*
 * Restores the time base index, record length index, acquisition type and average times from
 * scope.properties when constructed. It then listens for acquisition changes and rewrites the file
 * whenever one of the SAVED change types happens on the current acquisition. Saving builds a new
 * SerializationContext, lets the registry add its serializers, and lets SerializationHelper fill
 * in the values.
 */
package com.brinodex.serialization

import api.ScopeModelInterface
import api.SerializerRegistry
import com.brinodex.impl.instr.scope.AcquisitionUpdater
import com.brinodex.instr.scope.AcquisitionChangeType
import com.brinodex.instr.scope.AcquisitionType
import com.brinodex.instr.scope.AverageTimes
import function.Consumer
import persist.SerializationHelper
import java.io.File
import java.util.Properties

/**
 * Keeps the acquisition settings in scope.properties under [storage]: restores them when created
 * and saves them after each change.
 */
class PrefManager(storage: File, private val scope: ScopeModelInterface) {
    private val file = File(storage, "scope.properties")

    init {
        if (file.isFile) {
            val saved = Properties().apply { file.reader().use { load(it) } }
            val acquisition = scope.acquisition as AcquisitionUpdater
            // Each key is applied only when present; a value that does not parse makes toInt or
            // valueOf throw out of the constructor.
            saved.getProperty("timeBaseIndex")?.let { acquisition.updateScaleIndex(it.toInt()) }
            saved.getProperty("deepLenIndex")?.let { acquisition.updateDeepLenIndex(it.toInt()) }
            saved.getProperty("acquisitionType")?.let { acquisition.acquisitionType = AcquisitionType.valueOf(it) }
            saved.getProperty("averageTimes")?.let { acquisition.averageTimes = AverageTimes.valueOf(it) }
        }
        scope.onAcquisitionChange(Consumer {
            // The identity check skips events from any acquisition object other than the one the
            // scope holds now.
            if (it.acquisition === scope.acquisition && it.type in SAVED) save()
        })
    }

    fun save() {
        val context = SerializationContext()
        SerializerRegistry.register(context)
        SerializationHelper.save(scope, context)
        // The file is replaced with this context's values alone, so keys not written this time are
        // dropped.
        file.writer().use { Properties().apply { putAll(context.values) }.store(it, null) }
    }

    private companion object {
        val SAVED = setOf(
            AcquisitionChangeType.Scale,
            AcquisitionChangeType.DeepLen,
            AcquisitionChangeType.Type,
            AcquisitionChangeType.AverageTimes,
        )
    }
}
