/*
 * Single-method interfaces for handing a value over and producing one.
 */
package function

fun interface Consumer<T> {
    fun accept(t: T)
}

fun interface Supplier<T> {
    fun get(): T
}
