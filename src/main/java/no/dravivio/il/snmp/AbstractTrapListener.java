package no.dravivio.il.snmp;

import java.util.EventListener;

/**
 * Common marker for the listeners the trap receiver delivers to.
 */
public interface AbstractTrapListener extends EventListener {
}
