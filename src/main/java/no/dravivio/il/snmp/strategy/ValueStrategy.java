package no.dravivio.il.snmp.strategy;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.idx.IndexBuilder;
import no.dravivio.il.snmp.strategy.idx.IndexMapper;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

/**
* This strategy can be used to give an attribute a value which is derived
* from an index part of an oid.
* One or more formatters are used to build the index part. The value is
* created by calling a String constructor of the configured class with
* the index part.
*/
public class ValueStrategy extends AbstractMappingStrategy {

   static Category cat = Category.getInstance("mgt.snmp.MappingStrategy");

   /**
    * The value comes from the MOID's own index part and is never read from the agent, so there is
    * no oid to return.
    */
   public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
      return null;
   }

    /**
    * construct strategy entry<u>
    * The fields map contains the data in an xml - file under<u>
    * attribute mapping/ snmp mapping specification<u>
    *
    * @param mbean bean name<u>
    * @param attribute attribute name<u>
    * @param fields attribute detail info from the xml - file<u>
    * @return the constructed entry<u>
    */
   public MappingEntry createEntry(String mbean, String attribute, Map fields) {
      IndexMapper[] mappers = null;
      ValueEntry entry = null;
      String className =null;
      Constructor constructor =null;
      // Field values must be Hashtables; another Map type fails here with ClassCastException.
      Hashtable values = (Hashtable)fields.get("oidFormat");

      if (values == null) {
          cat.error("ValueStrategy: oidFormat not defined for " +  mbean + "." + attribute);
          return null;
      }

      String format = (String)values.get("value");
      mappers = IndexBuilder.getMappers(format);
      // Null mappers are only logged; the entry is still built and get then uses the raw index
      // part unchanged.
      if (mappers==null){
          cat.error("ValueStrategy: unable to create mappers: '" + format+ "'");
      }
      values = (Hashtable)fields.get("className");

      if (values != null) {
          className = (String)values.get("value");
      }else{
          cat.error("ValueStrategy: class not defined for " +  mbean + "." + attribute);
          return null;
      }

      if (className ==null){
          cat.error("ValueStrategy: value not defined for classNAme in " +  mbean + "." + attribute);
          return null;
      }

      // The class needs a public constructor taking one String; it is looked up once here and
      // stored on the entry.
      constructor = isSupported(className);
      if (constructor ==null){
          cat.error("ValueStrategy: the class " + className + " is not supported");
	  return null;
      }

      entry = new ValueEntry(attribute, mappers, className, constructor, this);
      return entry;
   }

   /**
    * try to get the given attribute for the mbean<u>
    *
    * @param moid object id for the mbean<u>
    * @param attribute name of attribute<u>
    * @param entry entry with mapping info<u>
    * @return attribute value or null if not present<u>
    */
   public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
      ValueEntry vEntry = (ValueEntry)entry;
      String oid = moid.getObjectId().toString();

      // Only the text after the first ':' is the index part, e.g. "T:3.97" gives "3.97"; without
      // ':' the whole id is used.
      int index = oid.indexOf(':');
      if (index!=-1){
         oid = oid.substring(index + 1);
      }
      if (vEntry.getMappers()!=null){
          oid = IndexBuilder.buildIndex(oid, vEntry.getMappers(), adapter);
      }
      // A null from buildIndex ends the lookup with null.
      if (oid==null){
          cat.error("Index part of oid is null. Could not resolve value");
          return null;
      }

      Constructor con = vEntry.getConstructor();
      Object result = null;
      if (con!=null){
          try{
              // A failing constructor is logged and null returned, the same result as an absent
              // value.
              result = con.newInstance(oid);
          }catch(Exception e){
              cat.error("Failed creating instance of " + vEntry.getClassName() + " with "+oid + " as param");
          }
      }else{
          cat.error("ValueStrategy do not support class:"+vEntry.getClassName());
      }
      return result;
   }

    /**
    * set value is not supported. This strategy is for exracting a value from the
    * index values
    *
    * @param moid  MOID for the mbean
    * @param attribute  name of attribute to be set
    * @param entry the mapping entry
    * @param value  the new value
    * @param context the mbean context. If not null this context has to be added to each attribute to be set
    * @throws AttributeOperationException if something went wrong
    * @param supressError if error (if attribute not defined) is to be supressed or ot
    */
   public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value, boolean supressError, Object context) throws AttributeOperationException {
      // Set always throws, since the value is taken from the row's index.
      throw new  AttributeOperationException("ValueStrategy:set is not supported for attribute:"+ attribute +" in MOID:"+moid);
   }

   /**
    * Returns null rather than throwing when the class is missing or has no public String
    * constructor.
    */
   public Constructor isSupported(String className){
      Constructor constructor =null;
      try{
          Class clazz = Class.forName(className);
          constructor = clazz.getConstructor(String.class);
      }catch(Exception e){
      }
      return constructor;
   }
}
