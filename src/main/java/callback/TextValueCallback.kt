package callback

/** Receives the text a keyboard panel entered. */
fun interface TextValueCallback {
    fun onValue(value: String)
}
