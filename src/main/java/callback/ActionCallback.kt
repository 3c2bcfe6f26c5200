/*
 * A single-method callback that takes no arguments and returns nothing.
 */
package callback

fun interface ActionCallback<T> {
    fun invoke()
}
