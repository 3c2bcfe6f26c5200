package com.brinodex.util.log

/** Marks a value with a note for tracing; it is not printed. */
infix fun Any?.log(msg: String) = LogStub.ignore(this, msg)
