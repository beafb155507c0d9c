/*
 * Command pairing a final jump-target address expression with the JUMP keyword, so callers can
 * dispatch on getKeyword.
 */
package melvovo.commands;

import melvovo.AddressExpression;

public class JumpCommand implements Command {

    private final AddressExpression address;

    public JumpCommand(AddressExpression address) {
        this.address = address;
    }

    public AddressExpression getAddress() {
        return address;
    }

    @Override
    public CommandKeyword getKeyword() {
        return CommandKeyword.JUMP;
    }
    
}
