/** Stand-in for the host platform's repository of value constraints by id. */
package no.dravivio.common.val;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the value constraints of the process under their ids.
 */
public class ConstraintRepositoryImpl {

    private static final ConstraintRepositoryImpl INSTANCE = new ConstraintRepositoryImpl();

    private final Map<String, Object> constraints = new HashMap<String, Object>();

    private ConstraintRepositoryImpl() {
    }

    /** Returns the repository. */
    public static ConstraintRepositoryImpl getInstance() {
        return INSTANCE;
    }

    /** Returns the constraint stored under id, or null. */
    public synchronized Object getConstraint(String id) {
        return constraints.get(id);
    }
}
