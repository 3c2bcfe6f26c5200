/*
 * Mirrors the math-channel settings of mathModel into data-binding observables so a layout can
 * both show and edit them. Each observable is bound to a block that writes its value into the
 * matching mathModel property. In the opposite direction, MathEvent notifications from mathModel
 * call reload, or set alpha and colorIndex, which copies model values back into the observables.
 * The init block registers every binding before the first reload(ReloadType.ALL), and onCleared
 * removes the listener that init added.
 */
package com.brinodex.vds.launch.math.vm

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableInt
import androidx.lifecycle.ViewModel
import com.brinodex.base.ChannelType
import com.brinodex.vds.launch.math.model.MathEvent
import com.brinodex.vds.launch.math.model.MathModel
import com.brinodex.vds.launch.math.model.ReloadType
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import androidx.databinding.ObservableField
import binding.bind
import event.ChangeListener

class MathViewModel : ViewModel() {
    val mathEnabled = ObservableBoolean()

    //MATH
    val firstSource = ObservableInt()
    val secondSource = ObservableInt()
    val operator = ObservableInt()
    val alpha = ObservableInt()
    val colorIndex = ObservableInt()

    //FFT
    val fftSource = ObservableInt()
    val fftWindow = ObservableInt()
    val fftFrequency = ObservableInt()

    val otherOption = ObservableInt()

    private val scopeDevice = DeviceScope.scope

    val mathTypeState = ObservableField<MATHTYPE>()
    val mathModel = MathModel.instance

    val isMathOn: Boolean
        get() = mathModel.isOn

    val label: String
        get() = mathModel.label

    val unitLabel: String
        get() = mathModel.unitLabel

    val isAvailable: Boolean
        get() = mathModel.isAvailable

    private val modelListener: ChangeListener<MathEvent>

    init {
        // Runs before any binding exists, so it reports mathEnabled's initial value, which is
        // false for a fresh ObservableBoolean. The bound block below keeps RuntimeConfig in step
        // on later changes.
        RuntimeConfig.setChannelEnabled(ChannelType.Math, mathEnabled.get())

        mathEnabled.bind { on ->
            println("switch onchange $on")
            mathModel.isEnabled = on
            // Turning math on or off also refreshes mathTypeState from the model, and
            // mathTypeState's own binding writes that type back into mathModel.mathType.
            mathTypeState.set(mathModel.mathType)
            RuntimeConfig.setChannelEnabled(ChannelType.Math, on)
        }

        // MATH
        run {
            // Only source and operator changes end with commit(); alpha, colorIndex and the FFT
            // fields are assigned without one.
            firstSource.bind {
                mathModel.firstSource = it
                mathModel.commit()
            }
            secondSource.bind {
                mathModel.secondSource = it
                mathModel.commit()
            }
            operator.bind {
                mathModel.operator = it
                mathModel.commit()
            }
            alpha.bind {
                mathModel.alpha = it
            }
            colorIndex.bind {
                mathModel.colorIndex = it
            }
        }

        // FFT
        run {
            fftSource.bind {
                mathModel.fftSource = it
            }
            fftWindow.bind {
                mathModel.fftWindow = it
            }
            fftFrequency.bind {
                mathModel.fftFrequency = it
            }
        }

        mathTypeState.bind { type ->
            mathModel.mathType = type
        }

        // MoreOption
        otherOption.bind {
            mathModel.otherOption = it
        }

        // Handles changes that start in mathModel: Reload refreshes one group of observables,
        // Alpha and Color each set a single field, and Idle does nothing.
        modelListener = object : ChangeListener<MathEvent> {
            override fun onChange(type: MathEvent) {
                when (type) {
                    is MathEvent.Idle -> {
                        //Nothing
                    }
                    is MathEvent.Reload -> reload(type.type)
                    is MathEvent.Alpha -> alpha.set(type.value)
                    is MathEvent.Color -> colorIndex.set(type.value)
                }
            }
        }
        mathModel.subscribe(modelListener)



        // Runs after subscribing and after every bind, so the observables start from the model's
        // values rather than their zero defaults.
        reload(ReloadType.ALL)
    }

    private fun reload(type: ReloadType) {
        // Each case copies one group: MATH covers the two sources and the operator, FFT the three
        // FFT fields, and OTHER the enabled flag, math type and otherOption. ALL copies all three
        // groups plus alpha and colorIndex.
        when (type) {
            ReloadType.ALL -> {
                fftSource.set(mathModel.fftSource)
                fftWindow.set(mathModel.fftWindow)
                fftFrequency.set(mathModel.fftFrequency)

                firstSource.set(mathModel.firstSource)
                secondSource.set(mathModel.secondSource)
                operator.set(mathModel.operator)
                alpha.set(mathModel.alpha)
                colorIndex.set(mathModel.colorIndex)

                mathEnabled.set(mathModel.isEnabled)
                mathTypeState.set(mathModel.mathType)
                otherOption.set(mathModel.otherOption)
            }
            ReloadType.MATH -> {
                firstSource.set(mathModel.firstSource)
                secondSource.set(mathModel.secondSource)
                operator.set(mathModel.operator)
            }
            ReloadType.FFT -> {
                fftSource.set(mathModel.fftSource)
                fftWindow.set(mathModel.fftWindow)
                fftFrequency.set(mathModel.fftFrequency)
            }
            ReloadType.OTHER -> {
                mathEnabled.set(mathModel.isEnabled)
                mathTypeState.set(mathModel.mathType)
                otherOption.set(mathModel.otherOption)
            }
        }
    }

    override fun onCleared() {
        // Pairs with the subscribe call in init, so mathModel stops calling into this ViewModel
        // once it is cleared.
        mathModel.unsubscribe(modelListener)
    }

}
