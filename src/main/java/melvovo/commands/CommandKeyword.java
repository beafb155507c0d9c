/*
 * Kinds a command can report; JUMP is the sole constant.
 */
package melvovo.commands;

public enum CommandKeyword {
    JUMP
}
