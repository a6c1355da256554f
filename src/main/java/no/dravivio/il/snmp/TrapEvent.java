package no.dravivio.il.snmp;

/**
 * A received trap together with the community it was sent with.
 */
public class TrapEvent {

    private final Trap trap;
    private final String trapCommunity;

    /**
     * @param trap      the trap
     * @param community the community of the trap, null if unknown
     */
    public TrapEvent(Trap trap, String community) {
        this.trap = trap;
        this.trapCommunity = community;
    }

    public Trap getTrap() {
        return trap;
    }

    /** Returns the community the trap was sent with, or null. */
    public String getTrapCommunity() {
        return trapCommunity;
    }

    public String toString() {
        return "TrapEvent[" + trap + "]";
    }
}
