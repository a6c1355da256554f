/*
 * Checks before login that the default SNMP trap receiver can be verified, and turns any failure
 * into a warning added to the caller's callback collection.
 */
package no.dravivio.il.snmp;

import java.util.Collection;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.TextOutputCallback;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.security.DialogTextOutputCallback;
import no.dravivio.mgt.security.PreLoginCheck;

public class TrapReceiverPreLoginCheck implements PreLoginCheck
{
    /**
     * Checks if the default trap receiver is up
     *
     */
    public void performPreLoginCheck(Collection<Callback> callbacks)
    {
        SnmpFactory factory = (SnmpFactory)ServiceLocator.getInstance().lookup("SnmpFactory", true);
        // When no factory is found, the check is skipped and no callback is added.
        if (factory != null)
        {
            SnmpProperties prop = factory.getDefaultProperties();
            SnmpAdapter adapter = factory.getAdapter(prop);
            try
            {
                adapter.verifyTrapReceiver();
            }
            catch (Exception e)
            {
                // The exception's message becomes the warning text, and the exception is not
                // rethrown.
                callbacks.add(new DialogTextOutputCallback(TextOutputCallback.WARNING, "SNMP traps",
                    e.getMessage()));
            }
        }
    }
}
