/*
 * On firing, marks AlarmRunner's exact listener entry as no longer set and runs the queue under
 * its tag. Once close has cleared the entry, it does nothing.
 */
package app.location;

import android.app.AlarmManager;

public final class ExactAlarmListener implements AlarmManager.OnAlarmListener {

    public final AlarmRunner runner;

    public ExactAlarmListener(AlarmRunner runner) {
        this.runner = runner;
    }

    @Override
    public final void onAlarm() {
        AlarmRunner runner = this.runner;

        AlarmEntry entry = runner.exactAlarmEntry;
        if (entry != null) {
            entry.state = 0;
            runner.runPending(entry.tag);
        }
    }
}
