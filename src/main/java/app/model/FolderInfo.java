/*
 * Plain folder record of name, path and count; showRenameDialog renames by its path.
 */
package app.model;

public class FolderInfo {
    public String name;
    public String path;
    public int count;
}
