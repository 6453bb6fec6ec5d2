package app.model;

import android.text.Spanned;

/**
 * Plain data holder pairing styled text with two numeric fields.
 */
public class SpannedRow {
    public Spanned text;
    public long startId;
    public long timestamp;
}
