// Stand-in for the reCAPTCHA config response: zza is the site key path.
package com.google.android.gms.internal.firebase_auth_api

class zzahk(private val siteKeyPath: String?) {
    fun zza(): String? = siteKeyPath
}
