/*
 * Builds a greeting from a name, ending with an exclamation mark.
 */
package ru.jalsanix.notify

fun sayHello(to: String): String {
    // For "Ann" this returns "Hello, Ann!".
    return "Hello, $to!"
}
