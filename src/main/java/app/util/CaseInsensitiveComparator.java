/*
 * Raw comparator ordering Strings ignoring case; non-String arguments throw ClassCastException.
 */
package app.util;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return ((String) o1).compareToIgnoreCase((String) o2);
    }

}
