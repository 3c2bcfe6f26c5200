package com.brinodex.vds.launch.math.vm

/** Arithmetic of two channels, or the spectrum of one. */
enum class MATHTYPE { MATH, FFT }
