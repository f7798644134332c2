/*
 * Passes each received broadcast action to its AlarmRunner's runPending, which uses the action as
 * the wake-lock tag. Empty actions are ignored, and nothing runs once AlarmRunner.close has
 * cleared the runner field.
 */
package app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public final class AlarmActionReceiver extends BroadcastReceiver {

    public AlarmRunner runner;

    public AlarmActionReceiver(AlarmRunner runner) {
        this.runner = runner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        AlarmRunner owner = this.runner;

        if (owner != null && !TextUtils.isEmpty(action)) {
            owner.runPending(action);
        }

    }
}
