package no.dravivio.il.snmp.strategy.idx;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.il.snmp.SnmpAdapter;

import org.apache.log4j.Category;

/**
 * Turns an oidFormat into IndexMappers and builds an index string with them.
 * <p>
 * A format is text with parts in braces. Each brace part works on the numbers of the row index
 * (counted from 0), and text outside braces is copied as is:
 * <ul>
 * <li><code>{n}</code> - index number n (IndexMapperSingle)</li>
 * <li><code>{n-m}</code> - index numbers n to m, joined with dots (IndexMapperRange)</li>
 * <li><code>{oid}</code> - anything else in braces is an OID; the value of oid + "." + the whole
 * index is read from the agent, a String as its bytes joined with dots (IndexMapperOid)</li>
 * </ul>
 * For example, "{1}.{0}" over index "3.97" gives "97.3", "1.{0-1}" gives "1.3.97", and
 * "{ifDescr}" over index "3" gives the value of ifDescr.3.
 */
public class IndexBuilder {

    static Category cat = Category.getInstance("mgt.snmp.IndexBuilder");

    /**
     * Parses a format into mappers, in format order.
     *
     * @return the mappers, or null if the format is null, empty or malformed
     */
    public static IndexMapper[] getMappers(String format) {
        if (format == null || format.length() == 0) {
            return null;
        }
        List mappers = new ArrayList();
        int pos = 0;
        while (pos < format.length()) {
            int open = format.indexOf('{', pos);
            int close = format.indexOf('}', pos);
            if (open == -1) {
                if (close != -1) {
                    cat.error("Unmatched '}' in index format '" + format + "'");
                    return null;
                }
                mappers.add(new IndexMapperConstant(format.substring(pos)));
                break;
            }
            if (close < open || format.indexOf('{', open + 1) != -1
                    && format.indexOf('{', open + 1) < close) {
                cat.error("Unbalanced braces in index format '" + format + "'");
                return null;
            }
            if (open > pos) {
                mappers.add(new IndexMapperConstant(format.substring(pos, open)));
            }
            IndexMapper mapper = createMapper(format.substring(open + 1, close).trim());
            if (mapper == null) {
                cat.error("Bad part '" + format.substring(open, close + 1) + "' in index format '"
                        + format + "'");
                return null;
            }
            mappers.add(mapper);
            pos = close + 1;
        }
        return (IndexMapper[]) mappers.toArray(new IndexMapper[mappers.size()]);
    }

    /**
     * Makes the mapper of one brace part, or null if the part is empty or a bad range.
     */
    private static IndexMapper createMapper(String part) {
        if (part.length() == 0) {
            return null;
        }
        if (part.matches("\\d+")) {
            return new IndexMapperSingle(Integer.parseInt(part));
        }
        if (part.matches("\\d+\\s*-\\s*\\d+")) {
            int dash = part.indexOf('-');
            int start = Integer.parseInt(part.substring(0, dash).trim());
            int last = Integer.parseInt(part.substring(dash + 1).trim());
            if (last < start) {
                return null;
            }
            // The range mapper's end is exclusive.
            return new IndexMapperRange(start, last + 1);
        }
        return new IndexMapperOid(part);
    }

    /**
     * Builds an index from a row index with the given mappers.
     *
     * @param index the row index, numbers joined with dots, e.g. "3.97"
     * @param mappers the mappers from getMappers
     * @param adapter the adapter, for OID parts
     * @return the built index, or null if the index is not numeric or a part refers to an index
     *         number the index does not have
     */
    public static String buildIndex(String index, IndexMapper[] mappers, SnmpAdapter adapter) {
        int[] input = parseIndex(index);
        if (input == null) {
            cat.error("Index '" + index + "' is not a dotted list of numbers");
            return null;
        }
        StringBuffer output = new StringBuffer();
        try {
            for (int i = 0; i < mappers.length; i++) {
                mappers[i].map(input, output, adapter);
            }
        } catch (IndexOutOfBoundsException e) {
            cat.error("Index '" + index + "' is too short for its index format");
            return null;
        }
        return output.toString();
    }

    /**
     * Splits "3.97" into {3, 97}. An empty or null index gives an empty array; a part that is no
     * number gives null.
     */
    private static int[] parseIndex(String index) {
        if (index == null || index.length() == 0) {
            return new int[0];
        }
        String[] parts = index.split("\\.", -1);
        int[] input = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                input[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return input;
    }
}
