/*
 * Appends a fixed string to the output buffer and ignores the index array and the adapter.
 */
package no.dravivio.il.snmp.strategy.idx;

import no.dravivio.il.snmp.SnmpAdapter;

public class IndexMapperConstant
        implements IndexMapper {

    private String constant;

    public IndexMapperConstant(String value) {
        constant = value;
        }

    public void map(int[] input, StringBuffer output, SnmpAdapter adapter) {
        output.append(constant);

    }
}
