package app.model;

import android.text.Spanned;

/**
 * Plain data holder pairing styled text with its start and end times in milliseconds.
 */
public class SpannedRow {
    public Spanned text;
    public long startTime;
    public long endTime;
}
