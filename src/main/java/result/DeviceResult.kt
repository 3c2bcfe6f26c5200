/*
 * Holds a device call's value or error; onSuccess runs its block only for a value.
 */
package result

sealed class DeviceResult<out E, out T> {
    val isSuccess: Boolean get() = this is DeviceSuccess

    fun onSuccess(block: (T) -> Unit): DeviceResult<E, T> {
        if (this is DeviceSuccess) block(value)
        return this
    }
}

class DeviceSuccess<T>(val value: T) : DeviceResult<Nothing, T>()

class DeviceFailure<E>(val error: E) : DeviceResult<E, Nothing>()
