package event

/** Changes of the display settings that listeners of the scale model hear. */
sealed class ChangeType {
    object HorRefChange : ChangeType()
}
