/*
 * Each command reports its kind through one CommandKeyword value.
 */
package melvovo.commands;

public interface Command {

    CommandKeyword getKeyword();

}
