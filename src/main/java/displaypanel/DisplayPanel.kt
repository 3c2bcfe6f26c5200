package displaypanel

import dialog.ChoicePanel

/** One display setting chosen from its options, with a level (0..100) such as the brightness. */
class DisplayPanel : ChoicePanel() {
    override val showLevel = true
    private var callback: (Int, Int) -> Unit = { _, _ -> }

    fun setArgs(callback: (Int, Int) -> Unit, selected: Int, options: List<String>, level: Int, title: String) {
        this.callback = callback
        this.selected = selected
        this.options = options
        this.startLevel = level
        this.title = title
    }

    override fun onChosen(index: Int, level: Int) = callback(index, level)
}
