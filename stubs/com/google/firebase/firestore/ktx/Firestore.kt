// Stand-in for firebase-firestore's Kotlin extension Firebase.firestore: the one in-memory FirebaseFirestore.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

/**
 * Made once, on first use.
 */
private val instance = FirebaseFirestore()

val Firebase.firestore: FirebaseFirestore
    get() = instance
