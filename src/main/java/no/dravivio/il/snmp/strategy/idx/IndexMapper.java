package no.dravivio.il.snmp.strategy.idx;

import no.dravivio.il.snmp.SnmpAdapter;

/**
 * One part of an index format (see IndexBuilder). A mapper reads the numbers of a row index and
 * appends its part of the built index.
 */
public interface IndexMapper {

    /**
     * Appends this mapper's part to output.
     *
     * @param input the numbers of the row index, e.g. {3, 97} for "3.97"
     * @param output the index being built
     * @param adapter the adapter, for mappers that read values from the agent
     */
    public void map(int[] input, StringBuffer output, SnmpAdapter adapter);
}
