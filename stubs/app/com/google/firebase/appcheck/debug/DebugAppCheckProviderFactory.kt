// Stand-in for firebase-appcheck-debug's DebugAppCheckProviderFactory (not served here).
package com.google.firebase.appcheck.debug

import com.google.firebase.appcheck.AppCheckProviderFactory

/**
 * Empty here, unlike the real factory, which supplies debug token providers.
 */
class DebugAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val instance = DebugAppCheckProviderFactory()

        @JvmStatic
        fun getInstance(): DebugAppCheckProviderFactory = instance
    }
}
