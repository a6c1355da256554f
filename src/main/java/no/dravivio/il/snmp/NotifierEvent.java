package no.dravivio.il.snmp;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Category;

/**
 * Holds the variables (OIDs and values) of a notification received from a device,
 * together with the time it was received. Values can also be looked up by OID.
 */
public class NotifierEvent {
  private static Category cat = Category.getInstance("il.snmp.NotifierEvent");
  private String[] variableOids;
  private Object[] variableValues;
  private int[] variableValueTypes;
  private Date timeStamp;
  private HashMap varMap;

  public NotifierEvent() {
  }
  /**
   * varValues must be at least as long as varOids, or the loop throws
   * ArrayIndexOutOfBoundsException. With duplicate OIDs the later value wins in the lookup map.
   * Value types stay unset here.
   */
  public NotifierEvent(String[] varOids, Object[] varValues, Date tStamp) {
    variableOids = varOids;
    variableValues = varValues;
    timeStamp = tStamp;
    varMap = new HashMap();
    for (int i = 0; i < variableOids.length; i++) {
      varMap.put(variableOids[i], variableValues[i]);
    }
  }
  /**
   *
   * @return String[]
   */
  public String[] getVariableOids() {
    return variableOids;
  }
  /**
   *
   * @return Object[]
   */
  public Object[] getVariableValues() {
    return variableValues;
  }
  /**
   * Returns null both for an unknown OID and for an OID whose value is null. Only the
   * three-argument constructor and setVariableValues create the map this reads.
   */
  public Object getVariableValue(String oid) {
    return varMap.get(oid);
  }
  /**
   *
   * @return int[]
   */
  public int[] getVariableValueTypes() {
    return variableValueTypes;
  }
  /**
   *
   * @return Date
   */
  public Date getTimeStamp() {
    return timeStamp;
  }
  /**
   * Sets the variableOids property value.
   * @param oids the variableOids value to set.
   */
  public void setVariableOids(String[] oids) {
    // Does not rebuild the lookup map; call setVariableValues afterwards to bring the map in line
    // with the new OIDs.
    this.variableOids = oids;
  }
  /**
   * Sets the variableValues property value.
   * @param values the variableValues value to set.
   */
  public void setVariableValues(Object[] values) {
    // lengths differ: log the values and keep only what fits
    if (variableOids.length != values.length) {
      cat.warn("setVariableValues(Object[]): length of array was wrong!");
      StringBuffer output = new StringBuffer("Values[");
      for (int i = 0; i < values.length; i++) {
        output.append(values[i]);
        if (i < values.length - 1) {
          output.append(",");
        }
      }
      output.append("]");
      cat.warn(output.toString());
      // copy the array and keep what is available
      int end = variableOids.length < values.length ? variableOids.length : values.length;
      variableValues = new Object[variableOids.length];
      System.arraycopy(values, 0, variableValues, 0, end);
    } else {
      variableValues = values;
    }
    // rebuild the lookup map
    if (varMap == null) {
      // The map is still null after the no-argument constructor.
      varMap = new HashMap();
    } else {
      varMap.clear();
    }
    for (int i = 0; i < variableOids.length; i++) {
      varMap.put(variableOids[i], variableValues[i]);
    }
  }
  /**
   * Sets the variableValueTypes property value.
   * @param types the variableValueTypes value to set.
   */
  public void setVariableValueTypes(int[] types) {
    this.variableValueTypes = types;
  }
  /**
   * Sets the timeStamp property value.
   * @param tStamp the timeStamp value to set.
   */
  public void setTimeStamp(Date tStamp) {
    this.timeStamp = tStamp;
  }
}
