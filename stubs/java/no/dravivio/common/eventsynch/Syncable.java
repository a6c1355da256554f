/** Stand-in for the host platform's sequenced event. */
package no.dravivio.common.eventsynch;

/**
 * An event with a sequence number given by its source, so that lost ones can be found.
 */
public interface Syncable {

    /** The event's sequence number at its source. */
    public long getSequenceNumber();
}
