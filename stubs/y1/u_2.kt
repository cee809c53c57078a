// Stand-in for Firebase's exception.
package y1

class u_2(message: String?) : Exception(message)
