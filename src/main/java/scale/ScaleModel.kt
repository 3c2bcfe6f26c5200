/*
 * Keeps one process-wide horizontal reference, starting at TrigPos, and notifies every listener
 * with HorRefChange on each set, even when the value is unchanged.
 */
package scale

import com.brinodex.plugin.display.DisplayHorRef
import event.ChangeListener
import event.ChangeType
import java.util.concurrent.CopyOnWriteArrayList

/** The horizontal reference of the display; its listeners hear each change. */
class ScaleModel private constructor() {
    private var horRef = DisplayHorRef.TrigPos
    /**
     * A copy-on-write list lets a listener be added while others are being notified without
     * disturbing the loop.
     */
    private val listeners = CopyOnWriteArrayList<ChangeListener<ChangeType>>()

    fun getHorRef(): DisplayHorRef = horRef

    fun setHorRef(horRef: DisplayHorRef) {
        this.horRef = horRef
        listeners.forEach { it.onChange(ChangeType.HorRefChange) }
    }

    fun addListener(listener: ChangeListener<ChangeType>) {
        listeners += listener
    }

    companion object {
        private val instance = ScaleModel()

        fun getInstance(): ScaleModel = instance
    }
}
