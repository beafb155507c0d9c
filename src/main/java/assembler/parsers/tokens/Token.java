/*
 * Marker type shared by everything the parser returns: opcodes, registers, pairs, conditions and
 * constants.
 */
package assembler.parsers.tokens;

public interface Token {
}
