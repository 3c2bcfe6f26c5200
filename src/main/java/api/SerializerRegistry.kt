/*
 * Adds one serializer to a context that writes the acquisition's time base, memory depth, type,
 * averaging and zoom scale as strings under fixed keys.
 */
package api

import com.brinodex.serialization.SerializationContext

/** Registers the serializers that write the scope's settings into a context. */
object SerializerRegistry {
    fun register(context: SerializationContext) {
        // Indices are written as decimal strings and enums by name, so renaming an enum constant
        // changes the saved value.
        context.serializers += { model, values ->
            val acquisition = model.acquisition
            values["timeBaseIndex"] = acquisition.timeBaseIndex().toString()
            values["deepLenIndex"] = acquisition.deepLenIndex().toString()
            values["acquisitionType"] = acquisition.acquisitionType.name
            values["averageTimes"] = acquisition.averageTimes.name
            values["zoomScaleIndex"] = acquisition.timeAxis.scaleIndex.toString()
        }
    }
}
