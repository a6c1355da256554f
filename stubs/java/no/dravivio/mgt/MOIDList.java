/** Stand-in for the host platform's list of managed object ids. */
package no.dravivio.mgt;

import java.util.ArrayList;

/**
 * An ordered list of managed object ids.
 */
public class MOIDList extends ArrayList<MOID> {

    /**
     * Returns the id at the given position.
     */
    public MOID getMOID(int index) {
        return get(index);
    }
}
