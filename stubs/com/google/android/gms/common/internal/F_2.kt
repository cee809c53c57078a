// Stand-in for Play services' argument checks.
package com.google.android.gms.common.internal

object F_2 {
    @JvmStatic
    fun <T> g(x: T?): T = x ?: throw NullPointerException("null reference")

    @JvmStatic
    fun d(s: String?): String = if (s.isNullOrEmpty()) throw IllegalArgumentException("Given String is empty or null") else s
}
