/*
 * Shows a dialog for entering a cylinder count and an angle, feeding both into an activity-scoped
 * PhaseScaleViewModel. Tapping either field posts a numeric text input request to the main view
 * model's event stream, and the entered string returns through a callback that checks it against
 * the view model's limits before touching the field. The two fields constrain each other: an angle
 * below the cylinder count is replaced with 360. Pressing OK parses both fields into the view
 * model's phase and scale and dismisses, while updateSelection reloads the fields from those same
 * values when the dialog is selected.
 */
package com.brinodex.vds.launch.phasescale

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import callback.TextValueCallback
import com.carscope.scope.R
import com.brinodex.instr.InstrContextLog
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import com.brinodex.vds.launch.phasescale.vm.PhaseScaleViewModel
import com.brinodex.vds.widget.customKeyboard.CustomKeyboardModel
import dialog.BaseDialogFragment
import event.TextInputEvent
import event.TextInputRequest

class PhaseScaleDialog : BaseDialogFragment(R.layout.dialog_phase_scale) {
    private lateinit var cylinderTv: TextView
    private lateinit var angleTv: TextView
    private lateinit var okBtn: Button

    /**
     * Obtained from the activity's provider, so this dialog shares one instance with the activity
     * and its other fragments; lazy because requireActivity fails before the fragment is attached.
     */
    private val mainViewModel by lazy {
        ViewModelProvider(requireActivity())
                .get(MainActivityViewModel::class.java)
    }

    private val phaseScaleViewModel by lazy {
        ViewModelProvider(requireActivity())
                .get(PhaseScaleViewModel::class.java)
    }

    init {
        setDismissible(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDialogWidth(view.context.resources.getDimension(R.dimen.dialog_phase_scale_width).toInt())
        setDialogHeight(view.context.resources.getDimension(R.dimen.dialog_phase_scale_height).toInt())
        cylinderTv = view.findViewById(R.id.dialog_phase_scale_cylinder_tv)
        angleTv = view.findViewById(R.id.dialog_phase_scale_angle_tv)
        okBtn = view.findViewById(R.id.dialog_phase_scale_ok_btn)

        cylinderTv.setOnClickListener {
            mainViewModel.viewEvents.onNext(
                    TextInputEvent.ShowTextInputEvent(TextInputRequest(
                            keyboardModel = CustomKeyboardModel.Number,
                            currentValue = cylinderTv.text.toString(),
                            digitLimit = 2,
                            callback = object : TextValueCallback {
                                override fun onValue(value: String) {
                                    // Empty input leaves both fields as they were.
                                    if (value == "") return
                                    val cylinderConfig = phaseScaleViewModel.rightConfig
                                    // An out-of-range cylinder count is refused, leaving both fields.
                                    if (cylinderConfig.min <= value.toInt() && value.toInt() <= cylinderConfig.max) {
                                        cylinderTv.text = value
                                    } else return
                                    // Keeps the angle no smaller than the cylinder count: with the
                                    // angle at 4 and 6 cylinders entered, the angle becomes 360.
                                    if (angleTv.text.toString().toInt() < value.toInt()) {
                                        angleTv.text = "360"
                                    }
                                }

                            }
                    ), true))
        }

        angleTv.setOnClickListener {
            mainViewModel.viewEvents.onNext(
                    TextInputEvent.ShowTextInputEvent(TextInputRequest(
                            keyboardModel = CustomKeyboardModel.Number,
                            currentValue = angleTv.text.toString(),
                            digitLimit = 4,
                            callback = object : TextValueCallback {
                                override fun onValue(value: String) {
                                    if (value == "") return
                                    val cylinderNum = cylinderTv.text.toString().toInt()
                                    // The cylinder count is the lower bound, with smaller values
                                    // replaced by 360; e.g. with 4 cylinders, entering 2 gives
                                    // 360. Only leftConfig.max is checked above, and strictly, so
                                    // a value equal to it or larger is dropped and the old text
                                    // stays.
                                    if (value.toInt() < cylinderNum) {
                                        angleTv.text = "360"
                                    } else if (value.toInt() < phaseScaleViewModel.leftConfig.max) {
                                        angleTv.text = value
                                    }
                                }

                            }
                    ), true))
        }

        // Parses the displayed texts, so both fields must hold integer text by now, as filled by
        // updateSelection or the input callbacks.
        okBtn.setOnClickListener {
            phaseScaleViewModel.phase.set(cylinderTv.text.toString().toInt())
            phaseScaleViewModel.scale.set(angleTv.text.toString().toInt())
            phaseScaleViewModel.phaseLive.value = 350
            phaseScaleViewModel.scaleLive.value = -350
            dismiss()
        }
    }

    /**
     * Reloads from the view model only on selection, overwriting whatever the fields currently
     * show.
     */
    override fun updateSelection(selected: Boolean) {
        if (selected) {
            InstrContextLog.Trg.logd("displayChange:${phaseScaleViewModel.phase.get()}")
            cylinderTv.text = phaseScaleViewModel.phase.get().toString()
            angleTv.text = phaseScaleViewModel.scale.get().toString()
        }
    }
}
