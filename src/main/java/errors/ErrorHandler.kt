/*
 * A single callback that takes an integer code and an optional serializable payload.
 */
package errors

import java.io.Serializable

interface ErrorHandler {
    fun handle(code: Int, payload: Serializable?)
}
