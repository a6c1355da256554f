/**
 * Stand-in for the host platform's relation service: named relations between two managed objects,
 * each in a role (such as a "containment" relation of a "parent" and a "child"). The host
 * registers it in the service locator as "RelationService".
 */
package no.dravivio.mgt.relation;

import java.util.LinkedHashMap;
import java.util.Map;

import no.dravivio.mgt.MOID;

/**
 * Keeps the relations between managed objects, by relation name.
 */
public class RelationService {

    /** One relation: its type and its two objects in their roles. */
    private static class Relation {
        final String type;
        final String role1;
        final MOID moid1;
        final String role2;
        final MOID moid2;

        Relation(String type, String role1, MOID moid1, String role2, MOID moid2) {
            this.type = type;
            this.role1 = role1;
            this.moid1 = moid1;
            this.role2 = role2;
            this.moid2 = moid2;
        }

        public String toString() {
            return type + "(" + role1 + "=" + moid1 + ", " + role2 + "=" + moid2 + ")";
        }
    }

    private final Map<String, Relation> relations = new LinkedHashMap<String, Relation>();

    /**
     * Creates the relation name of the given type between moid1 in role1 and moid2 in role2.
     *
     * @throws IllegalArgumentException if a relation of that name exists
     */
    public synchronized void createRelation(String name, String type, String role1, MOID moid1,
                                            String role2, MOID moid2) {
        if (relations.containsKey(name)) {
            throw new IllegalArgumentException("Relation " + name + " exists: " + relations.get(name));
        }
        relations.put(name, new Relation(type, role1, moid1, role2, moid2));
    }
}
