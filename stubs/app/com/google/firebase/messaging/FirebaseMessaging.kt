// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: a real push token needs Google Play
// services and Google's servers, which no machine here has. It hands out a token made once on this
// install and kept in the app's preferences, as the real one keeps its registration.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            // This task is already complete and never fails, unlike the real one, which can fail
            // when the messaging service is unreachable.
            return Tasks.forResult(token)
        }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
    }
}
