/** Stand-in for the host platform's marker of a managed resource that is a network element. */
package no.dravivio.mgt;

/**
 * A managed resource that is a network element reached over IP. The host's multi-interface access
 * helper is built for such a resource.
 */
public interface NetworkElementResource extends ManagedResource {
}
