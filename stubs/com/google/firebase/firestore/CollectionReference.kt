// Stand-in for Cloud Firestore's CollectionReference: the documents of the in-memory store directly under a path.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    // A new document with a random 20-character id, made locally; nothing is stored until set().
    fun document(): DocumentReference = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")

    /**
     * Completes at once from memory, unlike Firestore, whose get() task completes after a server
     * or cache read.
     */
    fun get(): Task<QuerySnapshot> = synchronized(firestore.documents) {
        val prefix = "$path/"
        val found = firestore.documents.filterKeys { it.startsWith(prefix) && '/' !in it.substring(prefix.length) }
        Tasks.forResult(QuerySnapshot(found.map { (docPath, fields) -> DocumentSnapshot(DocumentReference(firestore, docPath), fields) }))
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
