/*
 * Keeps one static Context; initialize must run before getContext, or the lateinit read throws.
 */
package com.symerix.bumfrica

import android.content.Context

class CommonContext {

    companion object {
        private lateinit var mContext: Context

        @JvmStatic
        fun initialize(context: Context) {
            mContext = context
        }

        fun getContext(): Context {
            return mContext
        }
    }
}
