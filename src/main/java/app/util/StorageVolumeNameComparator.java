/*
 * Raw comparator ordering StorageVolume objects by name ignoring case; other types throw
 * ClassCastException and null names NullPointerException.
 */
package app.util;

import app.model.StorageVolume;

import java.util.Comparator;

public class StorageVolumeNameComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        StorageVolume sv1 = (StorageVolume) o1;
        StorageVolume sv2 = (StorageVolume) o2;
        return sv1.name.compareToIgnoreCase(sv2.name);
    }

}
