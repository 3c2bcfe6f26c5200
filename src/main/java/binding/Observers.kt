package binding

import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.databinding.ObservableLong

/**
 * Runs [block] on each later change of an observable, never with the value it holds now. A field
 * set to null is not reported.
 */
private fun Observable.onChange(block: () -> Unit) {
    addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) = block()
    })
}

fun ObservableBoolean.observeBoolean(block: (Boolean) -> Unit) = onChange { block(get()) }

fun ObservableInt.observeInt(block: (Int) -> Unit) = onChange { block(get()) }

fun ObservableLong.observeLong(block: (Long) -> Unit) = onChange { block(get()) }

fun <T> ObservableField<T>.observeField(block: (T) -> Unit) = onChange { get()?.let(block) }

fun ObservableBoolean.bind(block: (Boolean) -> Unit) = observeBoolean(block)

fun ObservableInt.bind(block: (Int) -> Unit) = observeInt(block)

fun <T> ObservableField<T>.bind(block: (T) -> Unit) = observeField(block)

/** Runs [block] on each later change of the field's value. */
fun <T> ObservableField<T>.observe(block: (T) -> Unit) = observeField(block)

/** Runs [block] on each later change of [field], whatever it holds. */
fun observe(field: Observable, block: () -> Unit) = field.onChange(block)

@JvmName("observeBooleanOf")
fun observeBoolean(field: ObservableBoolean, block: (Boolean) -> Unit) = field.observeBoolean(block)

@JvmName("observeIntOf")
fun observeInt(field: ObservableInt, block: (Int) -> Unit) = field.observeInt(block)

@JvmName("observeFieldOf")
fun <T> observeField(field: ObservableField<T>, block: (T) -> Unit) = field.observeField(block)
