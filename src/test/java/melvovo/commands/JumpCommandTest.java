/*
 * Checks that a jump command reports JUMP and hands back the same address expression it was given.
 */
package melvovo.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import melvovo.AddressExpression;

import org.junit.jupiter.api.Test;

class JumpCommandTest {

    @Test
    void jumpKeepsItsAddress() {
        // An empty anonymous subclass is enough, as only identity is checked.
        AddressExpression address = new AddressExpression() {
        };
        Command command = new JumpCommand(address);
        assertEquals(CommandKeyword.JUMP, command.getKeyword());
        assertSame(address, ((JumpCommand) command).getAddress());
    }
}
