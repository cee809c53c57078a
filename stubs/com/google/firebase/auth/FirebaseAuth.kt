// Stand-in for Firebase Auth (a sign-in service, not rebuilt): one instance per app, with the
// tenant id, custom auth domain, language code and an api client whose backend is not here.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth(@JvmField val a: u1.g_2) {
    @JvmField
    var tenantId: String? = null

    @JvmField
    var B: String? = null

    @JvmField
    var i: String? = null

    @JvmField
    var e = ApiClient()

    fun b(): String? = tenantId

    open class ApiClient {
        /** Sends the sign-in link request; no sign-in backend is reachable, so the task fails. */
        open fun zza(app: u1.g_2, settings: x1.b_2, code: String?): Task<Any?> =
            Tasks.forException(y1.u_2("The sign-in service is not available"))
    }

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: u1.g_2): FirebaseAuth = instances.getOrPut(app.b) { FirebaseAuth(app) }
    }
}
