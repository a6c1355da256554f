package no.dravivio.il.snmp;

import java.util.Properties;

/**
 * OidIdFunction will retreive the value in 'oid' as a String, and will return
 * this as the identification string for the equipment.
 */
public class OidIdFunction implements IdentificationFunction {
  private String oid = null;

  public OidIdFunction() {
  }

  /**
   * Must run before getIdentificationString, which reads the stored oid.
   */
  public void init(Properties props) {
    oid = props.getProperty("oid");
  }

  /**
   * Returns a String containing the identification string described by the 'oid' property.
   * If no 'oid' found or returned value is null, this method will return null.
   * @param snmpAdapter reference to the SNMP adapter used for communication with device
   * @return String indicating the identification string or null
   */
  public String getIdentificationString(SnmpAdapter snmpAdapter) {
    String result = null;
    // Any value type is reported through its toString form.
    Object val = snmpAdapter.getAttribute(oid, null);
    if (val != null) {
      result = val.toString();
    }    
    return result;
  }
}
