package persist

import com.brinodex.impl.instr.scope.ScopeModel
import com.brinodex.serialization.SerializationContext

object SerializationHelper {
    fun save(model: ScopeModel, context: SerializationContext) {
        context.serializers.forEach { it(model, context.values) }
    }
}
