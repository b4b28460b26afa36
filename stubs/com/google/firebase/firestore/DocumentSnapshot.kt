// Stand-in for Cloud Firestore's DocumentSnapshot and QuerySnapshot: a document's fields as read, and a
// collection's documents.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {

    val id: String
        get() = reference.id

    // Null for a missing document; otherwise built through the no-argument constructor and the setters
    // of the stored fields, as Firestore does.
    fun <T> toObject(valueType: Class<T>): T? {
        val data = fields ?: return null
        val result = valueType.getDeclaredConstructor().newInstance()
        for (method in valueType.methods) {
            if (method.parameterCount != 1 || !method.name.startsWith("set") || method.name.length <= 3) continue
            val name = method.name.substring(3).replaceFirstChar { it.lowercaseChar() }
            // Values go to setters unconverted; Firestore also converts numbers and nested maps
            // and fills public fields.
            if (name in data) method.invoke(result, data[name])
        }
        return result
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
