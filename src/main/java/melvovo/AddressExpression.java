package melvovo;

/**
 * An address as written in a command; commands only carry it.
 */
public interface AddressExpression {
}
