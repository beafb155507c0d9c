package assembler;

/**
 * A section of a parsed source; the parse result only lists them.
 */
public interface Section {
}
