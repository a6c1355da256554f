/*
 * Builds an OID by joining the index parts onto a configured base, reads that attribute through
 * the adapter, and appends the result to the output buffer. A String result is rewritten as the
 * dotted decimal values of its bytes.
 */
package no.dravivio.il.snmp.strategy.idx;

import no.dravivio.il.snmp.SnmpAdapter;

/**
 *
 * Maps index into or in the form <oid>.index[0].index[1]
 *
 * If the value is a String - returns the ascii value of the string
 */

public class IndexMapperOid
        implements IndexMapper {

    private char dot = '.';
    private String oid;

    public IndexMapperOid(String oid) {
        this.oid = oid;
        }

    public void map(int[] input, StringBuffer output, SnmpAdapter adapter) {
        String oid = appendIndex(this.oid, input);
        Object value = adapter.getAttribute(oid, true, null);

        if(value instanceof String){
            // Bytes come from the platform default charset, and the 0xFF mask turns signed bytes
            // into 0..255, so "AB" becomes "65.66".
            byte[] arr = ((String)value).getBytes();
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < arr.length; i++){
                if (i>0) sb.append(".");
                sb.append(arr[i] & 0xFF);
            }
            value = sb.toString();
        }

        output.append(value);

    }

    private String appendIndex(String oid, int[] index) {
        StringBuffer buffer = new StringBuffer();

        buffer.append(oid);
        buffer.append(dot);

        for (int i = 0; i < index.length; i++) {
            buffer.append(index[i]);

            if (i < (index.length - 1)) {
                buffer.append(dot);
                }
            }
        return buffer.toString();
        }

    }
