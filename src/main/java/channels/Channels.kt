/*
 * Extension properties telling whether a channel type is open at runtime or is a reference
 * channel.
 */
package channels

import com.brinodex.base.ChannelType
import com.brinodex.vds.launch.model.RuntimeConfig

val ChannelType.isChannelOpen: Boolean
    get() = this in RuntimeConfig.openChannels

/**
 * Relies on enum order: Ref1 to Ref4 are the last constants, so only they compare at or above
 * Ref1.
 */
val ChannelType.isRefChannel: Boolean
    get() = this >= ChannelType.Ref1
