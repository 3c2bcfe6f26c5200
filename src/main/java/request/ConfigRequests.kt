package request

/**
 * Asks the acquisition config panel for one choice: its title, the options, the index chosen now
 * and the receiver of the new index.
 */
data class ScopeConfigRequest(
    val title: String,
    val options: List<String>,
    val selected: Int,
    val callback: (Int) -> Unit
)

/**
 * Asks the display panel for a choice and a level: its title, the options, the index chosen now,
 * the level now (0..100) and the receiver of the new index and level.
 */
data class DisplayConfigRequest(
    val title: String,
    val options: List<String>,
    val selected: Int,
    val level: Int,
    val callback: (Int, Int) -> Unit
)
