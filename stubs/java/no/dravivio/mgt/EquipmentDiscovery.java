/** Stand-in for the host platform's equipment discovery: finds, identifies and loads equipment. */
package no.dravivio.mgt;

/**
 * Discovers equipment at an address: connect, detect its type, then load it as a managed
 * resource.
 */
public interface EquipmentDiscovery {
}
