/*
 * Defines a closed set of event classes, so a subscriber can filter the stream for one kind by
 * type, as OverlayPanel does with ShowLoadingEvent.
 */
package event

import android.graphics.Bitmap
import request.DisplayConfigRequest
import request.ScopeConfigRequest
import java.util.ArrayList

/**
 * The UI events sent through MainActivityViewModel.viewEvents: each carries its value first and
 * `show` last; `show` false closes the panel.
 */
sealed class TextInputEvent {
    class SizedPanelEvent(val value: Int, val show: Boolean) : TextInputEvent()
    class DisplayPanelEvent(val value: DisplayConfigRequest, val show: Boolean) : TextInputEvent()
    class MeasurePanelEvent(val show: Boolean) : TextInputEvent()
    class MeasureResultEvent(val show: Boolean) : TextInputEvent()
    class ConfigPanelEvent(val value: ScopeConfigRequest, val show: Boolean) : TextInputEvent()
    class ShowTextInputEvent(val value: TextInputRequest, val show: Boolean) : TextInputEvent()
    class ShowLoadingEvent(val show: Boolean) : TextInputEvent()
    class PhaseScaleEvent(val show: Boolean) : TextInputEvent()
    class WebPanelEvent(val value: String, val show: Boolean) : TextInputEvent()
    /**
     * Carries a Bitmap for the automotive panel to show.
     */
    class AutomotivePanelEvent(val value: Bitmap, val show: Boolean) : TextInputEvent()
    /**
     * Adds a saveMode integer between its value and show.
     */
    class RecordPlaybackEvent(val value: String, val saveMode: Int, val show: Boolean) : TextInputEvent()
    /**
     * The only event with no show flag and no value; posting it is the whole message.
     */
    object RecordPopupEvent : TextInputEvent()
    class WaveformPanelEvent(val show: Boolean) : TextInputEvent()
    /**
     * This event and FileSelectionEvent carry a java.util.ArrayList of strings, so a receiver gets
     * a mutable list.
     */
    class FileListEvent(val value: ArrayList<String>, val show: Boolean) : TextInputEvent()
    class FileSelectionEvent(val value: ArrayList<String>, val show: Boolean) : TextInputEvent()
    class FileInfoEvent(val value: String, val show: Boolean) : TextInputEvent()
    class FileSelectorEvent(val show: Boolean) : TextInputEvent()
}
