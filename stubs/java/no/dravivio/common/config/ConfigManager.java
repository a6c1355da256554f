/** Stand-in for the host platform's config manager: one ConfigTypeManager per config kind. */
package no.dravivio.common.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.as.ServiceLocator;

import org.apache.log4j.Logger;

/**
 * Hands out the type manager of each config kind. The loader and container class of each kind
 * are read from the config directory's configkinds.properties (lines kind.loader=class and
 * kind.container=class) when the manager is made, and can be set with register. The process's
 * manager reads CONFIG_DIR; another directory can be given to the constructor.
 */
public class ConfigManager {

    private static final Logger log = Logger.getLogger(ConfigManager.class);

    private final Map<String, ConfigTypeManager> managers =
        new HashMap<String, ConfigTypeManager>();

    /** The directory of the config files, ending in "/". */
    private final String configDir;

    /** Gives the process's config manager. */
    public static class Default {
        /**
         * Returns the ConfigManager registered in the ServiceLocator as "ConfigManager"; if
         * none is, one is made and registered.
         */
        public static ConfigManager lookup() {
            synchronized (Default.class) {
                ServiceLocator sl = ServiceLocator.getInstance();
                ConfigManager mgr = (ConfigManager) sl.lookup("ConfigManager", false);
                if (mgr == null) {
                    mgr = new ConfigManager();
                    sl.register("ConfigManager", mgr);
                }
                return mgr;
            }
        }
    }

    /** Creates a manager of CONFIG_DIR (see the other constructor). */
    public ConfigManager() {
        this(ConfigTypeManager.CONFIG_DIR);
    }

    /**
     * Creates a manager of the config files in configDir (ending in "/"), with the kinds of its
     * configkinds.properties (none if it is missing or unreadable).
     */
    public ConfigManager(String configDir) {
        this.configDir = configDir;
        String kindsFile = configDir + "configkinds.properties";
        Properties kinds = new Properties();
        try {
            InputStream in = new FileInputStream(kindsFile);
            try {
                kinds.load(in);
            } finally {
                in.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            log.error("Cannot read config kinds from " + kindsFile, e);
            return;
        }
        for (String key : kinds.stringPropertyNames()) {
            if (!key.endsWith(".loader")) {
                continue;
            }
            String kind = key.substring(0, key.length() - ".loader".length());
            String loader = kinds.getProperty(key).trim();
            String container = kinds.getProperty(kind + ".container");
            if (container == null) {
                log.error(kindsFile + ": no " + kind + ".container");
                continue;
            }
            try {
                ClassLoader cl = ConfigManager.class.getClassLoader();
                register(kind, Class.forName(loader, false, cl),
                         Class.forName(container.trim(), false, cl));
            } catch (ClassNotFoundException | LinkageError e) {
                log.error(kindsFile + ": cannot find class for kind " + kind, e);
            }
        }
    }

    /** Sets the loader class (an XmlConfigLoader) and container class of a config kind. */
    public synchronized void register(String kind, Class<?> loaderClass, Class<?> containerClass) {
        ConfigTypeManager mgr = managers.get(kind);
        if (mgr == null) {
            managers.put(kind, new ConfigTypeManager(configDir, kind, loaderClass, containerClass));
        } else {
            mgr.setClasses(loaderClass, containerClass);
        }
    }

    /**
     * Returns the type manager of the kind. For a kind without registered classes it gives no
     * containers.
     */
    public synchronized ConfigTypeManager getTypeManager(String kind) {
        ConfigTypeManager mgr = managers.get(kind);
        if (mgr == null) {
            mgr = new ConfigTypeManager(configDir, kind, null, null);
            managers.put(kind, mgr);
        }
        return mgr;
    }

    /** Returns the container of that kind and id; see ConfigTypeManager.getContainer. */
    public ConfigContainer getContainer(String kind, String id, boolean mustExist) {
        return getTypeManager(kind).getContainer(id, mustExist);
    }
}
