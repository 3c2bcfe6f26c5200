package com.brinodex.base

/** Code relies on the order: 0-3 are CH1-CH4, 4 is Math. */
enum class ChannelType { CH1, CH2, CH3, CH4, Math, Ref1, Ref2, Ref3, Ref4 }

enum class GraphMode { Normal, Navigation }
