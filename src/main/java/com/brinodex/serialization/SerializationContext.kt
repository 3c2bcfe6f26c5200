package com.brinodex.serialization

import api.ScopeModelInterface

/** Serializers and the key/value settings they write. */
class SerializationContext {
    val serializers = mutableListOf<(ScopeModelInterface, MutableMap<String, String>) -> Unit>()
    val values = linkedMapOf<String, String>()
}
