/*
 * Opens and closes the dialog panels of the main screen through one FragmentManager, keeping the
 * most recent instance of each panel kind in its own nullable field. Each show method builds a
 * fresh panel, passes it its arguments, stores it and shows it under the tag "MainActivity", most
 * of them at a size read from dimension resources. Calling a show method again replaces the stored
 * reference without dismissing the earlier panel. The matching dismiss method closes the stored
 * panel and clears its field, while releaseAll closes every stored panel in one pass.
 */
package com.brinodex.vds.launch.mainActivity

import android.content.Context
import android.graphics.Bitmap
import androidx.fragment.app.FragmentManager
import com.carscope.scope.R
import com.brinodex.vds.launch.automotive.AutomotivePanel
import com.brinodex.vds.launch.help.WebPanel
import com.brinodex.vds.launch.measure.MainMenuMeasureFragment
import com.brinodex.vds.launch.measure.MeasureDelayDialog
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.phasescale.PhaseScaleDialog
import com.brinodex.vds.widget.DeleteWaveformDialog
import com.brinodex.vds.widget.FileSelectorDialog
import com.brinodex.vds.widget.FileSelectionPanel
import com.brinodex.vds.widget.MailNameDialog
import com.brinodex.vds.widget.WaveformPanel
import topbar.TopBarArgs
import topbar.TopBarPanel
import acqconfig.AcqConfigArgs
import acqconfig.AcqConfigPanel
import displaypanel.DisplayPanel
import request.DisplayConfigRequest
import request.ScopeConfigRequest
import event.TextInputRequest
import java.util.ArrayList

/**
 * MainActivity 面板懒加载和管理类
 */
class MainActivityPanels(
    private val context: Context,
    private val fragmentManager: FragmentManager
) {
    // 统一管理所有面板的懒加载
    private var waveformPanel: WaveformPanel? = null
    private var topBarPanel: TopBarPanel? = null
    private var acqConfigPanel: AcqConfigPanel? = null
    private var recordPanel: com.brinodex.vds.launch.record.SaveRecordDialog? = null
    private var displayPanel: DisplayPanel? = null
    private var fileSelectionPanel: FileSelectionPanel? = null
    private var fileListPanel: DeleteWaveformDialog? = null
    private var webPanel: WebPanel? = null
    private var automotivePanel: AutomotivePanel? = null
    private var fileSelectorPanel: FileSelectorDialog? = null
    private var sizedPanel: com.brinodex.vds.launch.ref.LevelConverter? = null
    private var fileInfoPanel: MailNameDialog? = null
    private var measurePanel: MeasureDelayDialog? = null
    private var measureResultPanel: MainMenuMeasureFragment? = null
    private var phaseScalePanel: PhaseScaleDialog? = null

    /**
     * Builds a new configuration panel from the request's title, selection, options and callback,
     * then shows it full width (0) at a height that depends on the app type and the navigation
     * bar.
     */
    fun showConfigPanel(config: ScopeConfigRequest) {
        acqConfigPanel = AcqConfigPanel().also {
            it.setArgs(AcqConfigArgs(config.title, config.selected, config.options, config.callback))
        }
        // Default height in pixels; it is only replaced for the two app types matched below.
        var y = context.resources.getDimension(R.dimen.y960).toInt()
        // 根据导航栏高度调整面板高度
        when (RuntimeConfig.appName) {
            RuntimeConfig.TYPE.bosch.name, RuntimeConfig.TYPE.carscope.name -> {
                // The bar height is compared in raw pixels. A height of 32 gives 1052 and 102
                // gives 982, so in both cases panel height plus bar height is 1084. Any other bar
                // height keeps the resource value.
                y = when (navigationBarHeight(context)) {
                    32 -> 1052
                    102 -> 982
                    else -> {y}
                }
            }
            else -> {}
        }
        // The field was assigned just above, so the non-null assertion cannot fail here.
        acqConfigPanel!!.showWithSize(
            0, y,
            fragmentManager, "MainActivity"
        )
    }

    fun showRecordPlayback(recordFilePath:String, saveMode: Int) {
        recordPanel = com.brinodex.vds.launch.record.SaveRecordDialog().apply {
            setRecordFilePath(recordFilePath)
            setSaveMode(saveMode)
            // Wide enough for the whole default name (Record_yyyyMMddHHmmss).
            setDialogWidth(this@MainActivityPanels.context.resources.getDimension(R.dimen.x500).toInt())
        }
        recordPanel!!.show(fragmentManager, "MainActivity")
    }

    /**
     * Shows a new level panel at x750 by y125 and only then hands it the level, so setLevel runs
     * on an instance on which showWithSize has already been called.
     */
    fun showSizedPanel(level:Int) {
        sizedPanel = com.brinodex.vds.launch.ref.LevelConverter()
        sizedPanel!!.showWithSize(
            context.resources.getDimension(R.dimen.x750).toInt(),
            context.resources.getDimension(R.dimen.y125).toInt(),
            fragmentManager, "MainActivity"
        )
        sizedPanel!!.setLevel(level)
    }

    fun showWaveformPanel() {
        waveformPanel = WaveformPanel()
        waveformPanel!!.showWithSize(
            context.resources.getDimension(R.dimen.x700).toInt(),
            context.resources.getDimension(R.dimen.y800).toInt(),
            fragmentManager, "MainActivity"
        )
    }

    /**
     * Passes the request's callback, selection, options, level and title to the panel, in that
     * argument order, before showing it at x400 by y450.
     */
    fun showDisplayPanel(config:DisplayConfigRequest) {
        displayPanel = DisplayPanel().apply {
            setArgs(config.callback, config.selected, config.options, config.level, config.title)
        }
        displayPanel!!.showWithSize(
            context.resources.getDimension(R.dimen.x400).toInt(),
            context.resources.getDimension(R.dimen.y450).toInt(),
            fragmentManager, "MainActivity"
        )
    }

    /**
     * The path list goes to the panel's constructor. This panel and the other constructor-based
     * ones below use plain show with no explicit size.
     */
    fun showFileSelection(filePathList: ArrayList<String>) {
        fileSelectionPanel = FileSelectionPanel(filePathList).also {
            it.show(fragmentManager, "MainActivity")
        }
    }

    /**
     * The bitmap is handed over before the panel is shown at x500 by y200.
     */
    fun showAutomotivePanel(bitmap: Bitmap) {
        automotivePanel = AutomotivePanel().apply {
            setBitmap(bitmap)
        }
        automotivePanel!!.showWithSize(
            context.resources.getDimension(R.dimen.x500).toInt(),
            context.resources.getDimension(R.dimen.y200).toInt(),
            fragmentManager, "MainActivity"
        )
    }

    fun showFileSelector() {
        fileSelectorPanel = FileSelectorDialog().also {
            it.show(fragmentManager, "MainActivity")
        }
    }

    /**
     * Copies keyboard model, digit limit, current value, callback and title from the text input
     * request into TopBarArgs. The panel is shown full width (0) at the same y960 height that
     * showConfigPanel uses as its default.
     */
    fun showTopBar(config:TextInputRequest) {
        topBarPanel = TopBarPanel().apply {
            setArgs(TopBarArgs(config.keyboardModel, config.digitLimit, config.currentValue, config.callback, config.title))
        }
        topBarPanel!!.showWithSize(
            0, context.resources.getDimension(R.dimen.y960).toInt(),
            fragmentManager, "MainActivity"
        )
    }

    /**
     * Same pattern as showFileSelection, except that the list goes to DeleteWaveformDialog, which
     * is stored in fileListPanel.
     */
    fun showFileList(filePathList: ArrayList<String>) {
        fileListPanel = DeleteWaveformDialog(filePathList).also {
            it.show(fragmentManager, "MainActivity")
        }
    }

    /**
     * The URL is set before the panel is shown at x850 by y450.
     */
    fun showWebPanel(url:String) {
        webPanel = WebPanel().apply {
            setUrl(url)
        }
        webPanel!!.showWithSize(
            context.resources.getDimension(R.dimen.x850).toInt(),
            context.resources.getDimension(R.dimen.y450).toInt(),
            fragmentManager, "MainActivity"
        )
    }

    fun showFileInfo(filePath:String) {
        fileInfoPanel = MailNameDialog(filePath).also {
            it.show(fragmentManager, "MainActivity")
        }
    }

    /**
     * showMeasurePanel, showMeasureResult and showPhaseScale all use the same x400 by y450 size as
     * the display panel.
     */
    fun showMeasurePanel() {
        measurePanel = MeasureDelayDialog()
        measurePanel!!.showWithSize(
            context.resources.getDimension(R.dimen.x400).toInt(),
            context.resources.getDimension(R.dimen.y450).toInt(),
            fragmentManager, "MainActivity"
        )
    }

    fun showMeasureResult() {
        measureResultPanel = MainMenuMeasureFragment()
        measureResultPanel!!.showWithSize(
            context.resources.getDimension(R.dimen.x400).toInt(),
            context.resources.getDimension(R.dimen.y450).toInt(),
            fragmentManager, "MainActivity"
        )
    }

    fun showPhaseScale() {
        phaseScalePanel = PhaseScaleDialog()
        phaseScalePanel!!.showWithSize(
            context.resources.getDimension(R.dimen.x400).toInt(),
            context.resources.getDimension(R.dimen.y450).toInt(),
            fragmentManager, "MainActivity"
        )
    }

    /**
     * Dismisses every stored panel that is non-null but leaves the fields pointing at them; only
     * the dismiss methods below reset a field to null.
     */
    fun releaseAll() {
        // 释放所有面板资源
        sizedPanel?.dismiss()
        displayPanel?.dismiss()
        measurePanel?.dismiss()
        measureResultPanel?.dismiss()
        acqConfigPanel?.dismiss()
        topBarPanel?.dismiss()
        phaseScalePanel?.dismiss()
        webPanel?.dismiss()
        automotivePanel?.dismiss()
        recordPanel?.dismiss()
        waveformPanel?.dismiss()
        fileListPanel?.dismiss()
        fileSelectionPanel?.dismiss()
        fileInfoPanel?.dismiss()
        fileSelectorPanel?.dismiss()
    }

    /**
     * Looks up the platform dimension named navigation_bar_height and returns its pixel size. It
     * returns 0 when getIdentifier finds no such resource, since getIdentifier returns 0 in that
     * case.
     */
    fun navigationBarHeight(context: Context): Int {
        val resources = context.resources
        val resourceId = resources.getIdentifier(
            "navigation_bar_height", "dimen", "android"
        )
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    /**
     * Each dismiss method closes the stored panel if there is one and then clears the field.
     * Calling it twice, or before the matching show, therefore does nothing.
     */
    fun dismissTopBar() {
        topBarPanel?.dismiss()
        topBarPanel = null
    }

    fun dismissFileSelector() {
        fileSelectorPanel?.dismiss()
        fileSelectorPanel = null
    }

    fun dismissAutomotivePanel() {
        automotivePanel?.dismiss()
        automotivePanel = null
    }

    fun dismissFileList() {
        fileListPanel?.dismiss()
        fileListPanel = null
    }

    fun dismissWebPanel() {
        webPanel?.dismiss()
        webPanel = null
    }

    fun dismissFileInfo() {
        fileInfoPanel?.dismiss()
        fileInfoPanel = null
    }

    fun dismissMeasurePanel() {
        measurePanel?.dismiss()
        measurePanel = null
    }

    fun dismissMeasureResult() {
        measureResultPanel?.dismiss()
        measureResultPanel = null
    }

    fun dismissPhaseScale() {
        phaseScalePanel?.dismiss()
        phaseScalePanel = null
    }

    fun dismissAcqConfig() {
        acqConfigPanel?.dismiss()
        acqConfigPanel = null
    }

    fun dismissRecordPanel() {
        recordPanel?.dismiss()
        recordPanel = null
    }

    fun dismissSizedPanel() {
        sizedPanel?.dismiss()
        sizedPanel = null
    }

    fun dismissWaveformPanel() {
        waveformPanel?.dismiss()
        waveformPanel = null
    }

    fun dismissDisplayPanel() {
        displayPanel?.dismiss()
        displayPanel = null
    }

    fun dismissFileSelection() {
        fileSelectionPanel?.dismiss()
        fileSelectionPanel = null
    }
}
