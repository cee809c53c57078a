// Stand-in for Firebase Auth's client version info.
package com.google.android.gms.internal.firebase_auth_api

import android.os.Build

class zzaeu private constructor(private val version: String) {
    fun zzb(): String = version

    companion object {
        @JvmStatic
        fun zza() = zzaeu("Android/" + Build.VERSION.SDK_INT)
    }
}
