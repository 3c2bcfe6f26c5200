package channelutil

import com.brinodex.base.ChannelType
import ext.isMainChannel

/** Set while a recording runs (RecordManager); the recorded channels are then not saved. */
@Volatile
var recordingActive = false

fun isRecording(ch: ChannelType): Boolean = recordingActive && isScopeChannel(ch)

/** CH1..CH4, whose ordinals index the scope's channels. */
fun isScopeChannel(ch: ChannelType): Boolean = ch.isMainChannel()
