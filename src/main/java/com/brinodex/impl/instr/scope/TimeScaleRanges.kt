/*
 * Holds the time-scale bounds as one pair: first T1ns, then T1000s.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.TimeScale

val timeScaleRange: Pair<TimeScale, TimeScale> = Pair(TimeScale.T1ns, TimeScale.T1000s)
