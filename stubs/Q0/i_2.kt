// Stand-in for Flutter's KeyEventChannel: b is its message channel to the Dart side.
package Q0

class i_2(@JvmField val b: Any?)
