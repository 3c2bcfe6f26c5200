package com.brinodex.plugin.display

/** What stays put when the time base changes: the screen centre or the trigger position. */
enum class DisplayHorRef { Center, TrigPos }
