/** Stand-in for the host platform's base of the services kept in the ServiceLocator. */
package no.dravivio.common.as;

/**
 * A service the host registers in the ServiceLocator under its name.
 */
public interface BaseService {
}
