/*
 * A raw LinkedList under its own name, adding no members.
 */
package pluto.util;

import java.util.LinkedList;

public class PlutoLinkedList extends LinkedList {
}
