/*
 * Checks that MainActivityViewModel and the shared scope and RuntimeConfig stay in step in both
 * directions. Channel offset and volt-scale edits rebuild the CH2 plate labels, and a disabled
 * channel leaves the channel list. The selected channel and the graph mode follow whichever side
 * sets them. Each check reads state that earlier steps left on the same objects, so the order of
 * steps matters.
 */
package com.brinodex.vds.launch.mainActivity.vm

import com.brinodex.base.ChannelType
import com.brinodex.base.GraphMode
import com.brinodex.impl.instr.scope.ScopeChannel
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityViewModelTest {
    private val scope = DeviceScope.scope

    @Test
    fun keepsPlatesChannelsAndGraphModeInStepWithTheScope() {
        val vm = MainActivityViewModel()
        // Index 1 is CH2, and the cast gives write access to offset and scaleIndex.
        val ch2 = scope.getChannels()[1] as ScopeChannel
        ch2.offset = 200
        ch2.scaleIndex = scope.options.voltScales().indexOf(2.0)
        // Eight grids of 2 V around the 0 V line at mid-screen, top first.
        val plate = vm.channel2ScopePlateList.get()!!
        // Eight 2 V grids give nine labels, so indices 0, 4 and last are the top, the 0 V centre
        // and the bottom.
        assertEquals(listOf("8.00V", "0.00V", "-8.00V"), listOf(plate.first(), plate[4], plate.last()))
        ch2.scaleIndex = scope.options.voltScales().indexOf(1.0)
        // With 1 V per grid the top label drops to 4.00V, although nothing was done through vm.
        assertEquals("4.00V", vm.channel2ScopePlateList.get()!!.first())

        RuntimeConfig.setChannelEnabled(ChannelType.CH3, false)
        assertFalse(ChannelType.CH3 in vm.channelList.get()!!)
        RuntimeConfig.setChannelEnabled(ChannelType.CH3, true)
        // Setting the choice on vm reaches RuntimeConfig, and the next step checks the reverse
        // direction.
        vm.selectedChannel.set(ChannelType.CH4)
        assertEquals(ChannelType.CH4, RuntimeConfig.selectedChannel)
        RuntimeConfig.selectedChannel = ChannelType.CH1
        assertEquals(ChannelType.CH1, vm.selectedChannel.get())

        vm.graphMode.value = GraphMode.Navigation
        assertEquals(ScaleMode.Navigation, scope.measure.scaleMode)
        RuntimeConfig.graphMode = GraphMode.Normal
        assertEquals(GraphMode.Normal, vm.graphMode.value)
        // There is one label per vertical grid line, so the count is the grid count plus one.
        assertTrue(vm.timeScopePlateList.get()!!.size == scope.options.horizontalGrids() + 1)
    }
}
