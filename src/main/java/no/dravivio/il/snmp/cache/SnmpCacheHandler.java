package no.dravivio.il.snmp.cache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.il.snmp.AbstractSnmpAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SnmpCacheHandler
{
    private AbstractSnmpAdapter adapter;
    private CacheManager cm = null;
    private final static Log log = LogFactory.getLog(SnmpCacheHandler.class);

    public SnmpCacheHandler(AbstractSnmpAdapter adapter, String cacheConfig)
    {
        this.adapter = adapter;
        FileInputStream configStream = null;
        try
        {
            // The path is relative to the working directory, e.g. "../res/config/X/X.ehcache.xml"
            // for config X. If it cannot be opened, DEFAULT.ehcache.xml in the same folder is
            // tried next.
            configStream = new FileInputStream("../res/config/"+cacheConfig+"/"+cacheConfig+".ehcache.xml");
        }
        catch (Throwable t)
        {
            String msg = "Failed reading ehcache.xml";
            Logger.getLogger().error(msg, new ApplicationException(msg, t));
            try
            {
                configStream = new FileInputStream("../res/config/DEFAULT.ehcache.xml");
            }
            catch (FileNotFoundException e)
            {
                msg = "Also failed when reading DEFAULT.ehcache.xml";
                Logger.getLogger().error(msg, new ApplicationException(msg, e));
                // Without either file the caches this handler looks up do not exist.
                throw new ApplicationException(msg, e);
            }
        }

        //TODO, perhaps load into bytearray and use a byte[] instead of InputStream?
        cm = CacheManager.create(configStream);
        try
        {
            if (configStream != null) configStream.close();
        }
        catch (IOException e)
        {
            // The configuration is read; nothing more to release.
        }
    }

    /**
     * Compose the oid to find the approriate Cache.
     *
     * @param oidString The oid
     * @return The cache to use for the oid
     */
    public Cache getCache(String oidString)
    {
        // Only the name before the first dot is used: "ifDescr.500" gives "ifDescr".
        String[] oids = oidString.split("\\.");
        String oid = oids[0]; // Or we should go back to indexOf(".")

        String tableOid = null;
        Cache cache = null;
        // Are we dealing with an Entry already, or do we need to fetch that
        if (!oid.endsWith("Entry"))
        {
            // A column name is mapped to its table through the adapter, and the first "Table" is
            // turned into "Entry" so the lookup uses the entry cache name.
            tableOid = adapter.getTableOidForColumn(oid);
            tableOid = tableOid.replaceFirst("Table","Entry");
        }

        // Lookup order: the table entry cache, then a cache named after the OID itself, then
        // defaultSnmpCache.
        if (tableOid != null) cache = cm.getCache(tableOid);
        if (cache == null) cache = cm.getCache(oid);

        if (cache == null) cache = cm.getCache(defaultCache);

        if (log.isDebugEnabled()) log.debug("Using cache "+cache.getName()+ " for oid "+oidString);

        return cache;
    }

    public static final String defaultCache = "defaultSnmpCache";
}
