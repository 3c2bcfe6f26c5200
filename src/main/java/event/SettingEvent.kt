package event

/** A change of the saved settings; PlainTextEvent: they were reloaded from their text form. */
sealed class SettingEvent {
    object PlainTextEvent : SettingEvent()
}
