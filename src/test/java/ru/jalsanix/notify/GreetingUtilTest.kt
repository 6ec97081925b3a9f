/*
 * Checks that sayHello builds the greeting "Hello, <name>!".
 */
package ru.jalsanix.notify

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GreetingUtilTest {
    @Test
    fun `greets by name`() = assertEquals("Hello, Ann!", sayHello("Ann"))
}
