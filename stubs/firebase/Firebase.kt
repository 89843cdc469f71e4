// Stand-ins for Firebase Auth and Firebase Performance (com.google.firebase, not served by any
// registry). FirebaseAuth is only held by the app; the OkHttp wrapper executes the call itself,
// without the performance trace.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    companion object {
        private val instance = FirebaseAuth()

        /**
         * Needs no FirebaseApp here; in Firebase, getInstance throws before the app is
         * initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
