/*
 * A single-method callback receiving the type of a change.
 */
package event

fun interface ChangeListener<T> {
    fun onChange(type: T)
}
