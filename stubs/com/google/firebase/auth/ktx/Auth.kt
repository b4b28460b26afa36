// Stand-in for firebase-auth's Kotlin extension Firebase.auth: the same instance as FirebaseAuth.getInstance().
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
