/*
 * Tracks the navigation zoom index and the horizontal offset of the time axis on top of an
 * AcquisitionUpdater, converting offsets between pixels and picoseconds. Setting scaleIndex limits
 * it through the acquisition, raises the acquisition's own index if it is lower, and then
 * reassigns requestedOffset so the offset is clamped again and rescaled to the new pixel time.
 * Setting requestedOffset clamps it to getOffsetLimits and recomputes offsetPS. It then posts a
 * ZoomOffset event at once and, through the subject, an Offset event throttled to one per 120 ms.
 */
package com.brinodex.impl.instr.scope

import calc.OffsetMath
import com.brinodex.instr.scope.AcquisitionChangeEvent
import com.brinodex.instr.scope.AcquisitionChangeType
import com.brinodex.instr.scope.ScaleCalc
import com.brinodex.instr.scope.ScaleMode
import com.brinodex.instr.scope.ScopeOption
import com.brinodex.instr.scope.TimeAxis
import com.brinodex.util.LookupUtil
import api.EventBus
import range.OffsetRange
import java.util.concurrent.TimeUnit

/**
 * 控制水平时间轴。
 * - 缩放档位
 * - 水平偏移
 * */
internal class TimeAxisController(private val option: ScopeOption, private val acquisition: AcquisitionUpdater) :
    TimeAxis {

    private val subject = io.reactivex.subjects.PublishSubject.create<Any>()

    override var scaleIndex = 0
        set(value) {
            // The acquisition bounds the index for Navigation mode; if the acquisition's index is
            // smaller than the result, the acquisition is moved up to it.
            field = acquisition.limitScaleIndex(value, ScaleMode.Navigation)
            if (acquisition.scaleIndex() < field) {
                acquisition.updateScaleIndex(field)
            }
            // Converts the stored picosecond offset into pixels at the new pixel time and runs it
            // through the offset setter; for example, offsetPS 1000 with pixelTime 300 gives 3
            // pixels, so offsetPS becomes 900.
            requestedOffset = offsetPS / pixelTime
            AcqImplLog.Navigation.logd("scaleIndex=$scaleIndex, scale_pS=${getTimePerGrid()}, pixelTime_pS=${pixelTime}, offset=$requestedOffset")
            EventBus.post(
                AcquisitionChangeEvent(
                    acquisition,
                    AcquisitionChangeType.ZoomScale
                )
            )
            // Runs the same conversion again after the ZoomScale event has been posted.
            requestedOffset = offsetPS / pixelTime
        }

    override fun getTimePerGrid(): Long {
        // Looks up the time base for the current navigation index and returns its value in
        // picoseconds.
        return option.timeBases()[scaleIndex].valuePS()
    }

    final override val pixelTime: Long
        get(): Long {
            // Integer division: 1,000,000 pS per grid with 50 pixels per grid gives 20,000 pS per
            // pixel.
            return getTimePerGrid() / option.pixelsPerGrid()
        }

    override var requestedOffset = 0L
        set(value) {
            // When offsets are restricted and not currently allowed, nothing is stored and no
            // event is posted.
            if (acquisition.isOffsetRestricted()) {
                if (!acquisition.isOffsetAllowed()) {
                    return
                }
            }

            field = value

            // The clamped value replaces the raw one assigned just above.
            field = clampOffset(value)

            // offsetPS is always derived from the clamped pixel offset, never from the raw
            // request.
            offsetPS = requestedOffset * pixelTime
            onOffsetChanged(offsetPS)
            // Feeds the sampled subject, so a burst of offset changes within 120 ms yields at most
            // one Offset event.
            subject.onNext(0)
            EventBus.post(
                AcquisitionChangeEvent(
                    acquisition,
                    AcquisitionChangeType.ZoomOffset
                )
            )
        }

    /**
     * Empty here; it receives the new picosecond offset each time an offset is accepted.
     */
    open fun onOffsetChanged(offsetPS: Long) {
    }


    override fun getOffsetLimits(): OffsetRange {
        // 0 - maxmemory， mid 是中心点。
        // mid - leftRange , mid + rightRange
        val range = (ScaleCalc.zoomRatio(option, acquisition.scaleIndex(), scaleIndex) * option.maxMemory() / 2).toLong()
        return OffsetRange(-range, range)
    }

    /**
     * Starts at 1 and is replaced by the first accepted offset.
     */
    override var offsetPS = 1L

    override val gridOffset: Double
        get() = OffsetMath.offsetTime(acquisition).toDouble() / pixelTime

    /**
     * pixels
     */
    override val offsetPixels: Long
        get() = (acquisition.timeOffset() + offsetPS) / pixelTime

    init {
        // subject is declared above this block, so it already exists when the subscription is
        // made.
        subject.sample(120, TimeUnit.MILLISECONDS)
            .subscribe { EventBus.post(AcquisitionChangeEvent(acquisition, AcquisitionChangeType.Offset)) }
    }

    /**
     * Logs the current limits and coerces the offset into them; values inside the range pass
     * unchanged.
     */
    open fun clampOffset(offset: Long): Long {
        val offsetLimits = getOffsetLimits()
        val left = offsetLimits.lower()
        val right = offsetLimits.upper()
        AcqImplLog.Navigation.logd("pixelTime_pS=$pixelTime, leftOffsetLimit=$left, rightOffsetLimit=$right")

        return LookupUtil.coerceInRange(offsetLimits, offset) // 这里只做必要的限位处理。
    }
}
