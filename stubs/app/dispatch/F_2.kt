// Stand-in for Flutter's method-call handler interface (MethodChannel.MethodCallHandler).
package app.dispatch

interface F_2 {
    fun w(call: X1.g_2, result: B2.m_2)
}
