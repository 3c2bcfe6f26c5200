package bufferutil

/** Calls [action] with each sample's index and value. */
fun forEachSample(samples: ShortArray, action: (index: Int, value: Int) -> Unit) {
    samples.forEachIndexed { i, v -> action(i, v.toInt()) }
}
