/*
 * A class with no fields, constructor arguments or methods of its own.
 */
package holders

class PlaceholderHolder
