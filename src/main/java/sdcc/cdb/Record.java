package sdcc.cdb;

/**
 * A record of an SDCC debug (.cdb) file.
 */
public interface Record {
}
