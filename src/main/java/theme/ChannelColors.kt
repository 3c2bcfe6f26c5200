package theme

/** The channel colours of the app theme (res/values/theme_colors.xml), for code without a theme. */
object ChannelColors {
    val palette = Palette()

    class Palette {
        fun channel1Color(): Int = 0xFFF0D000.toInt()
        fun channel2Color(): Int = 0xFF20D0F0.toInt()
        fun channel3Color(): Int = 0xFFF040C0.toInt()
        fun channel4Color(): Int = 0xFF30E040.toInt()
    }
}
