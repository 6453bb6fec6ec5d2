package app.ui.diff;

import b.s.e.n;

import java.util.ArrayList;
import java.util.List;

/**
 * Diff callback for plain strings, such as hidden folder paths.
 */
public class StringDiffCallback extends n.b_2 {

    public List<String> oldList;
    public List<String> newList;

    public StringDiffCallback(List<String> oldList, List<String> newList) {
        this.oldList = new ArrayList<>(oldList);
        this.newList = new ArrayList<>(newList);
    }

    @Override
    public int d() {
        return this.oldList.size();
    }

    @Override
    public int c() {
        return this.newList.size();
    }

    @Override
    public boolean a(int oldItemPosition, int newItemPosition) {
        // Identity and content are the same test, so an edited string shows up as a remove plus an
        // insert, never as a change.
        return this.oldList.get(oldItemPosition).equals(this.newList.get(newItemPosition));
    }

    @Override
    public boolean b(int oldItemPosition, int newItemPosition) {
        return this.oldList.get(oldItemPosition).equals(this.newList.get(newItemPosition));
    }
}
