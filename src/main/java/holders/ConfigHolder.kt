/*
 * Holds one integer kind, fixed at construction, and nothing else.
 */
package holders

class ConfigHolder(@JvmField val kind: Int)
