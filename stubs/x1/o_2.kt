// Stand-in for the sign-in continuation's app reference.
package x1

class o_2(appName: String) : y1.e(appName)
