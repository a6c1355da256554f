package no.dravivio.il.snmp.strategy.idx;

import no.dravivio.il.snmp.SnmpAdapter;

public class IndexMapperRange
        implements IndexMapper {

    private char dot = '.';

    private int start, end;

    /**
     * First and last point to index to use in range include index [start..end-1]
     *
     * @param startIndex
     * @param endIndex
     */
    public IndexMapperRange(int startIndex, int endIndex) {
        this.start = startIndex;
        this.end = endIndex;
        }

    /**
     * Appends input[start..end-1] joined with dots. For example, start 1 and end 3 over {5, 6, 7}
     * give "6.7". If start >= end, nothing is appended. An index outside input throws
     * ArrayIndexOutOfBoundsException.
     */
    public void map(int[] input, StringBuffer output, SnmpAdapter adapter) {
        for (int i = start; i < end; i++) {
            output.append(input[i]);

            if (i < (end - 1)) {
                output.append(dot);
                }
            }

    }
}
