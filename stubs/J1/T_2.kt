// Stand-in for the billing log's event transformer, made and left unused by its caller.
package J1

class T_2(private val kind: Int)
