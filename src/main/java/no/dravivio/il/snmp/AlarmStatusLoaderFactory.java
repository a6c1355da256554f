/*
 * Creates an AlarmStatusLoader by class name through its no-argument constructor, then injects the
 * adapter and RID through setters.
 */
package no.dravivio.il.snmp;

import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.mgt.RID;

import org.apache.log4j.Category;

public class AlarmStatusLoaderFactory {
    static Category log = Category.getInstance("mgt.snmp.AlarmStatusLoaderFactory");


    public static AlarmStatusLoader createLoader(String className, SnmpAdapter adapter, RID rid) {
        AlarmStatusLoader alarmLoader = null;

        // Bad arguments are logged and yield null rather than an exception.
        if (className == null || className.equals("") || adapter == null || rid == null) {
            log.error("Invalid AlarmStatusLoader arguments");
            return null;
        }

        try {
            Class cls = Class.forName(className);
            // A missing class, a failed instantiation or a failed cast all land in the catch and
            // become an EnvironmentException. Only setters run afterwards, so the two-argument
            // constructor's ipAddress lookup is not performed.
            alarmLoader = (AlarmStatusLoader) cls.newInstance();
            if (!(alarmLoader instanceof AlarmStatusLoader)) {
                log.error("AlarmLoader not instance of AlarmStatusLoader");
                alarmLoader = null;
                throw new Exception("AlarmLoader not instance of AlarmStatusLoader");
            }
            alarmLoader.setAdapter(adapter);
            alarmLoader.setRID(rid);
            return alarmLoader;
        } catch (Exception ex) {
            throw new EnvironmentException("Unable to create alarmStatusLoader: " + className, ex);
        }

    }
}
