// Stand-in for Firebase Auth's string splitter.
package com.google.android.gms.internal.firebase_auth_api

class zzv private constructor(private val separator: Char) {
    fun zza(seq: CharSequence): List<String> = seq.split(separator)

    companion object {
        @JvmStatic
        fun zza(separator: Char) = zzv(separator)
    }
}
