// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): nothing is sent; the
// logged events are kept in order, for tests to read.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val events: MutableList<Pair<String, Bundle?>> = mutableListOf()

    fun logEvent(name: String, params: Bundle?) {
        events.add(Pair(name, params))
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        fun getInstance(context: Context): FirebaseAnalytics {
            return instance ?: FirebaseAnalytics().also { instance = it }
        }
    }
}
