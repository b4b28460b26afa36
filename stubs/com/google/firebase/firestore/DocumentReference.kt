// Stand-in for Cloud Firestore's DocumentReference: one path of the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Modifier

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    // Replaces the whole document with the fields read from the object's public getters, as Firestore does.
    fun set(data: Any): Task<Void?> {
        val fields = mutableMapOf<String, Any?>()
        // Unlike Firestore, a Map argument is read through its getters rather than as fields, and
        // is-getters, public fields and @Exclude are ignored.
        for (method in data.javaClass.methods) {
            if (method.parameterCount != 0 || Modifier.isStatic(method.modifiers) || method.declaringClass == Any::class.java) continue
            if (!method.name.startsWith("get") || method.name.length <= 3) continue
            fields[method.name.substring(3).replaceFirstChar { it.lowercaseChar() }] = method.invoke(data)
        }
        synchronized(firestore.documents) { firestore.documents[path] = fields }
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(this, synchronized(firestore.documents) { firestore.documents[path] }))

    fun delete(): Task<Void?> {
        synchronized(firestore.documents) { firestore.documents.remove(path) }
        return Tasks.forResult(null)
    }
}
