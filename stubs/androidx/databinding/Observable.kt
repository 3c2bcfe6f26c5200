/*
 * Stand-in for the androidx.databinding runtime, which no registry here serves: the observable
 * fields with just the members this app calls. A field notifies its callbacks when set to a new value.
 */
package androidx.databinding

interface Observable {
    fun addOnPropertyChangedCallback(callback: OnPropertyChangedCallback)
    fun removeOnPropertyChangedCallback(callback: OnPropertyChangedCallback)

    abstract class OnPropertyChangedCallback {
        abstract fun onPropertyChanged(sender: Observable, propertyId: Int)
    }
}

open class BaseObservable : Observable {
    private val callbacks = java.util.concurrent.CopyOnWriteArrayList<Observable.OnPropertyChangedCallback>()

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks += callback
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks -= callback
    }

    fun notifyChange() = callbacks.forEach { it.onPropertyChanged(this, 0) }
}

open class ObservableField<T>(private var value: T? = null) : BaseObservable() {
    fun get(): T? = value

    fun set(value: T?) {
        if (value != this.value) {
            this.value = value
            notifyChange()
        }
    }
}

class ObservableBoolean(private var value: Boolean = false) : BaseObservable() {
    fun get(): Boolean = value

    fun set(value: Boolean) {
        if (value != this.value) {
            this.value = value
            notifyChange()
        }
    }
}

class ObservableInt(private var value: Int = 0) : BaseObservable() {
    fun get(): Int = value

    fun set(value: Int) {
        if (value != this.value) {
            this.value = value
            notifyChange()
        }
    }
}

class ObservableLong(private var value: Long = 0L) : BaseObservable() {
    fun get(): Long = value

    fun set(value: Long) {
        if (value != this.value) {
            this.value = value
            notifyChange()
        }
    }
}
