package no.dravivio.il.snmp;

/**
 * Marker interface for listeners of anonymous traps.
 */

public interface AnonymTrapListener extends AbstractTrapListener {
}
