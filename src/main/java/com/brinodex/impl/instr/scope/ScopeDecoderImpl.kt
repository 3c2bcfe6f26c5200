package com.brinodex.impl.instr.scope

import decode.Bus
import decode.DecoderApi

/** The scope's two serial decode buses, S1 and S2. */
class ScopeDecoderImpl(scope: ScopeModel) : DecoderApi {
    override val first = Bus(1)
    override val second = Bus(2)
}
