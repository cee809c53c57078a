/*
 * Pairs an error code string with the message of an ordinary Exception.
 */
package auth

class AuthException(val code: String, message: String) : Exception(message)
