// Stand-in for Cloud Firestore's FirebaseFirestore (firebase-firestore is not served here): documents kept
// in memory for the life of the process, by path, each as the fields read from the object it was set to.
package com.google.firebase.firestore

import java.util.TreeMap

/**
 * Built only internally; callers share one instance through Firebase.firestore.
 */
class FirebaseFirestore internal constructor() {

    // Documents by path ("users/{uid}/passwords/{id}"); sorted, so a collection lists in document-id order.
    // Every read and write holds this map's lock.
    internal val documents = TreeMap<String, Map<String, Any?>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)
}
