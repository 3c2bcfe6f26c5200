/*
 * Saves a model by running each of the context's serializers on it and the context's values.
 */
package persist

import api.ScopeModelInterface
import com.brinodex.serialization.SerializationContext

object SerializationHelper {
    fun save(model: ScopeModelInterface, context: SerializationContext) {
        context.serializers.forEach { it(model, context.values) }
    }
}
