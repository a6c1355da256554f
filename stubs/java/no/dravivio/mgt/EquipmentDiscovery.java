/** Stand-in for the host platform's equipment discovery: finds, identifies and loads equipment. */
package no.dravivio.mgt;

import java.util.Properties;

/**
 * Discovers equipment at an address: connect, detect its type, then load it as a managed
 * resource.
 */
public interface EquipmentDiscovery {

    /**
     * Opens a connection to the equipment. True if it answers.
     */
    boolean connect(String ip, String community, String user, String password);

    /**
     * Opens a connection with extra properties. True if it answers.
     */
    boolean connect(String ip, String community, String user, String password, Properties properties);

    /**
     * Checks the credentials given to connect.
     */
    boolean validateUser() throws Exception;

    /**
     * Detects the type of the connected equipment. True if a supported type was found.
     */
    boolean discover();

    /**
     * Returns the detected equipment type, or null.
     */
    String getEqType();

    /**
     * Returns the equipment's serial number, or null.
     */
    String getSerialNumber();

    /**
     * True if the address is a broadcast address rather than the equipment's own.
     */
    boolean isBroadcastAddress();

    /**
     * True if this discovery handles the given equipment type.
     */
    boolean support(String eqType);

    /**
     * Registers the equipment as a managed resource, loads it and returns its root MOID.
     */
    MOID load(String eqType, Properties properties, String user, String password, RID rid,
              boolean acceptNoConnection);

    /**
     * Registers the resource with only a root object and returns its MOID.
     */
    MOID loadRoot(String eqType, Properties properties, String user, String password, RID rid);

    /**
     * Returns the equipment's description at the address.
     */
    String getSysDescr(String ip, String community);

    /**
     * Returns the equipment's object id at the address.
     */
    String getSysObjectId(String ip, String community);

    /**
     * Returns the equipment type found at the address, or null.
     */
    String detectType(String ip, String community);

    /**
     * Returns a message for the user about authentication, or null.
     */
    String getAuthMessage();
}
