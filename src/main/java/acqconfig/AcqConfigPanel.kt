package acqconfig

import dialog.ChoicePanel

/** What the acquisition config panel asks: a title, the choice now, the options, the receiver of the new index. */
data class AcqConfigArgs(val title: String, val selected: Int, val options: List<String>, val callback: (Int) -> Unit)

/** One acquisition setting (depth, mode, averages, ...) chosen from its options. */
class AcqConfigPanel : ChoicePanel() {
    private var callback: (Int) -> Unit = {}

    fun setArgs(args: AcqConfigArgs) {
        title = args.title
        selected = args.selected
        options = args.options
        callback = args.callback
    }

    override fun onChosen(index: Int, level: Int) = callback(index)
}
