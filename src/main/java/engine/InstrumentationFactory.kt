package engine

import com.brinodex.impl.instr.scope.ScopeModel
import com.brinodex.instr.scope.ScopeController
import com.brinodex.instr.scope.ScopeOption

/** Builds the scope model; [controller] names the device controller current at each call. */
object InstrumentationFactory {
    fun create(option: ScopeOption, controller: () -> ScopeController): ScopeModel = ScopeModel(option, controller)
}
