/*
 * Accepts two values and does nothing with them.
 */
package com.brinodex.util.log

object LogStub {
    fun ignore(first: Any?, next: Any?) {
        //ignore
    }
}
