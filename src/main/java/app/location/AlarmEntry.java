package app.location;

import android.app.AlarmManager;

/**
 * One listener-based alarm. Its tag serves both as the AlarmManager tag and as the wake lock tag.
 */
public final class AlarmEntry {
    // 1 while the listener alarm is set, 0 otherwise
    public int state;
    public String tag;
    public AlarmManager.OnAlarmListener listener;
}
