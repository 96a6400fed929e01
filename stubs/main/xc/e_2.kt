// Stand-in for the consent SDK's form error (not served here): a message the app logs.
package xc

class e_2(private val message: String) {
    fun a(): String = message
}
