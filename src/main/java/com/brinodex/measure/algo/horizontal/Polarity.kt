package com.brinodex.measure.algo.horizontal

/** The direction of an edge: Positive rises, Negative falls. */
enum class Polarity { Positive, Negative }
