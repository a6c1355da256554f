/** Stand-in for the host platform's manager of one config kind: loads and caches its containers. */
package no.dravivio.common.config;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Hands out the containers of one config kind (such as "snmpsig"). The container of id ID is
 * loaded from DIR/ID/ID.kind.xml (DIR is CONFIG_DIR unless the ConfigManager names another)
 * into a new instance of the kind's container class by a new instance of its loader class, and
 * kept for later calls.
 */
public class ConfigTypeManager {

    /** Where the config files are, relative to the working directory (bin/). */
    public static final String CONFIG_DIR = "../res/config/";

    private static final Logger log = Logger.getLogger(ConfigTypeManager.class);

    private final String configDir;
    private final String kind;
    private Class<?> loaderClass;
    private Class<?> containerClass;
    private final Map<String, ConfigContainer> containers = new HashMap<String, ConfigContainer>();

    ConfigTypeManager(String configDir, String kind, Class<?> loaderClass, Class<?> containerClass) {
        this.configDir = configDir;
        this.kind = kind;
        this.loaderClass = loaderClass;
        this.containerClass = containerClass;
    }

    /** Sets the loader and container classes; containers loaded before are dropped. */
    synchronized void setClasses(Class<?> loaderClass, Class<?> containerClass) {
        this.loaderClass = loaderClass;
        this.containerClass = containerClass;
        containers.clear();
    }

    /**
     * Returns the container of that id, loading it on first use. A missing or unreadable file
     * gives null and is logged (as an error if the container must exist).
     */
    public ConfigContainer getContainer(String id, boolean mustExist) {
        Class<?> lc;
        Class<?> cc;
        synchronized (this) {
            ConfigContainer c = containers.get(id);
            if (c != null) {
                return c;
            }
            lc = loaderClass;
            cc = containerClass;
        }
        // Loaded outside the lock: loading may need containers of other kinds.
        ConfigContainer loaded = load(id, mustExist, lc, cc);
        if (loaded == null) {
            return null;
        }
        synchronized (this) {
            ConfigContainer c = containers.get(id);
            if (c == null) {
                containers.put(id, loaded);
                c = loaded;
            }
            return c;
        }
    }

    /** Returns every container of this kind: one per DIR/ID/ID.kind.xml that loads. */
    public Set getContainers() {
        Set<ConfigContainer> result = new LinkedHashSet<ConfigContainer>();
        File[] dirs = new File(configDir).listFiles();
        if (dirs == null) {
            log.warn("No config directory " + configDir);
            return result;
        }
        Arrays.sort(dirs);
        for (int i = 0; i < dirs.length; i++) {
            String id = dirs[i].getName();
            if (dirs[i].isDirectory() && configFile(id).isFile()) {
                ConfigContainer c = getContainer(id, true);
                if (c != null) {
                    result.add(c);
                }
            }
        }
        return result;
    }

    private File configFile(String id) {
        return new File(configDir + id + "/" + id + "." + kind + ".xml");
    }

    private ConfigContainer load(String id, boolean mustExist, Class<?> lc, Class<?> cc) {
        File file = configFile(id);
        if (!file.isFile()) {
            String msg = "No " + kind + " config for " + id + ": " + file.getPath() + " is missing";
            if (mustExist) {
                log.error(msg);
            } else {
                log.debug(msg);
            }
            return null;
        }
        if (lc == null || cc == null) {
            log.error("No loader and container class registered for config kind " + kind);
            return null;
        }
        try {
            ConfigContainerImpl container =
                (ConfigContainerImpl) cc.getDeclaredConstructor().newInstance();
            container.setId(id);
            XmlConfigLoader loader = (XmlConfigLoader) lc.getDeclaredConstructor().newInstance();
            loader.load(container, new ConfigSource(file));
            return container;
        } catch (Exception | LinkageError e) {
            log.error("Cannot load " + kind + " config " + file.getPath(), e);
            return null;
        }
    }
}
