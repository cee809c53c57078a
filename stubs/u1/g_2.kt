// Stand-in for FirebaseApp (a sign-in service's app handle): a the Application, b the name,
// c_2.a the api key; apps are found by name with e(name).
package u1

import android.app.Application

class g_2(@JvmField val a: Application, @JvmField val b: String, apiKey: String) {
    @JvmField
    val c_2 = Options(apiKey)

    @JvmField
    var deleted = false

    init {
        apps[b] = this
    }

    fun a() = check(!deleted) { "FirebaseApp was deleted" }

    class Options(@JvmField val a: String)

    companion object {
        private val apps = HashMap<String, g_2>()

        @JvmStatic
        fun e(name: String): g_2 = apps[name] ?: throw IllegalStateException("FirebaseApp $name does not exist")
    }
}
