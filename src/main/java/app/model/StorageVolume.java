/*
 * Storage root name and absolute path, built by getStorageVolumes and orderable by name.
 */
package app.model;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class StorageVolume {
    public String name;
    public String path;
}
