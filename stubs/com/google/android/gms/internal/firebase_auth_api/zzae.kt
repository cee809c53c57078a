// Stand-in for Firebase Auth's string helpers.
package com.google.android.gms.internal.firebase_auth_api

object zzae {
    @JvmStatic
    fun zzb(s: String?): String = s ?: ""

    @JvmStatic
    fun zzc(s: String?): Boolean = s.isNullOrEmpty()
}
