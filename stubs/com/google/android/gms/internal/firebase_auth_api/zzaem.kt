// Stand-in for Firebase Auth's web flow ending: the flow ends with an error and the activity finishes.
package com.google.android.gms.internal.firebase_auth_api

import android.app.Activity
import android.content.Intent

object zzaem {
    @JvmStatic
    fun zzb(activity: Activity, applicationId: String?) {
        activity.setResult(Activity.RESULT_CANCELED, Intent().putExtra("error", "No browser can open the sign-in link of $applicationId"))
        activity.finish()
    }
}
