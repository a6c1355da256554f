/*
 * Declares an empty public class with no fields or methods.
 */
package no.dravivio.il.snmp;

public class AnonymTrap{
}
