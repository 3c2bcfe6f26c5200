/*
 * Two log categories sharing one tag, each computing its enable flag lazily once.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.util.log.Loggable

enum class AcqImplLog : Loggable {
    AcqImplLog,
    Navigation;

    override val tag: String =  "AcqImplLog"

    override val enable: Boolean by lazy { checkEnable() }

}
