// Stand-in for the context provider: b is the application context.
package h2

class c(@JvmField val b: Any?)
