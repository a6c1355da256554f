/** Stand-in for the host platform's receiver of synchronised events. */
package no.dravivio.common.eventsynch;

import java.util.List;

/**
 * Receives events in sequence order from a SyncManager.
 */
public interface SyncListener {

    /** Handles events; trs is passed on from SyncManager.handleEvents. */
    public void handleEvents(List events, String trs);

    /** Told when events were lost and could not be fetched. */
    public void lostEvents(String trs);
}
