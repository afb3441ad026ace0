// Stand-in for Firebase App Check (firebase-appcheck is not served here): the members that
// SymerixApplication calls. Like the real one it belongs to the default FirebaseApp, which must be
// initialized first (FirebaseApp.getInstance() throws otherwise).
package com.google.firebase.appcheck

import com.google.firebase.FirebaseApp

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    private var providerFactory: AppCheckProviderFactory? = null

    /**
     * The factory is only stored here, whereas real App Check uses it to obtain tokens for
     * Firebase requests.
     */
    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        providerFactory = factory
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseAppCheck>()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = synchronized(instances) {
            instances.getOrPut(FirebaseApp.getInstance().name) { FirebaseAppCheck() }
        }
    }
}
