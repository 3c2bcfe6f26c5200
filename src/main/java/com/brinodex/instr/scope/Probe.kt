package com.brinodex.instr.scope

enum class Coupling { DC, AC }

/** Attenuation of a probe: volts (or amps) at the tip per volt at the input. */
data class ProbeConfig(private val ratio: Double) {
    fun ratio(): Double = ratio
}

/** The probe ratios offered, with the label shown for each. */
enum class ProbeLable(val str: String, ratio: Double) {
    X1("X1", 1.0), X10("X10", 10.0), X100("X100", 100.0), X1k("X1k", 1000.0),
    X10k("X10k", 10_000.0), X5k("X5k", 5000.0);

    val config = ProbeConfig(ratio)
}
