/**
 * Stand-in for the host platform's query path of a managed resource: the loaders of a resource,
 * asked in turn for the objects a query names, and a default loader for the rest.
 */
package no.dravivio.mgt.query;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.mgt.ManagedResource;

/**
 * Holds the loaders of one managed resource and routes queries to them.
 */
public class LoaderManager {

    private final ManagedResource resource;
    private final List<DefaultLoader> loaders = new ArrayList<DefaultLoader>();
    private DefaultLoader defaultLoader;

    /**
     * Creates a manager with no loaders but the default one (see setDefaultLoader).
     */
    public LoaderManager(ManagedResource resource) {
        this.resource = resource;
    }

    /**
     * Creates a manager with the loaders named in the "loaders" property: class names of
     * DefaultLoader subclasses separated by spaces, each made with a constructor taking the
     * resource, or else with no arguments.
     *
     * @throws IllegalArgumentException if a loader can not be made
     */
    public LoaderManager(Map properties, ManagedResource resource) {
        this(resource);
        String names = properties == null ? null : (String) properties.get("loaders");
        if (names != null) {
            StringTokenizer st = new StringTokenizer(names);
            while (st.hasMoreTokens()) {
                loaders.add(createLoader(st.nextToken()));
            }
        }
    }

    private DefaultLoader createLoader(String className) {
        try {
            Class cls = Class.forName(className);
            Constructor[] ctors = cls.getConstructors();
            for (int i = 0; i < ctors.length; i++) {
                Class[] params = ctors[i].getParameterTypes();
                if (params.length == 1 && params[0].isInstance(resource)) {
                    return (DefaultLoader) ctors[i].newInstance(new Object[] {resource});
                }
            }
            return (DefaultLoader) cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to create loader " + className, e);
        }
    }

    /**
     * Sets the loader that answers the queries no other loader serves.
     */
    public void setDefaultLoader(DefaultLoader defaultLoader) {
        this.defaultLoader = defaultLoader;
    }

    /**
     * Answers a query: the first loader that serves the class answers it, else the default loader.
     *
     * @return the objects found, null if no loader serves the class
     */
    public AxxIterator getIterator(String className, String context, IWhere where, String[] attNames) {
        for (DefaultLoader loader : loaders) {
            AxxIterator result = loader.getIterator(className, context, where, attNames);
            if (result != null) {
                return result;
            }
        }
        return defaultLoader == null ? null : defaultLoader.getIterator(className, context, where, attNames);
    }
}
