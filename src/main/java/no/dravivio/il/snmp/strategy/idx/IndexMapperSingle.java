/*
 * Appends the index element at the configured position, so position 1 of {4, 9, 2} gives "9".
 */
package no.dravivio.il.snmp.strategy.idx;

import no.dravivio.il.snmp.SnmpAdapter;

public class IndexMapperSingle
        implements IndexMapper {

    private int single;

    public IndexMapperSingle(int idx) {
        single = idx;
    }

    public void map(int[] input, StringBuffer output, SnmpAdapter adapter) {
        output.append(input[single]);
    }
}
