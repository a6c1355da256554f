/** Stand-in for the host platform's source of sequenced events. */
package no.dravivio.common.eventsynch;

/**
 * Gives stored events by sequence number.
 */
public interface SyncSource {

    /** Returns the event with that sequence number. */
    public Syncable get(long seqNum) throws SyncException;

    /** Returns the last sequence number given out. */
    public long getLast() throws SyncException;
}
