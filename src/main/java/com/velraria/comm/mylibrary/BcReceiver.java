/*
 * Opens an activity when a broadcast reports a test strip insertion. Broadcasts whose action lacks
 * the "kphone.intent.action" prefix are ignored; for an "insertStrip" action extra it builds a
 * new-task main intent carrying step 2 and starts it only when the "temp" extra equals "test",
 * while any other action value is just logged.
 */
package com.velraria.comm.mylibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BcReceiver extends BroadcastReceiver {
    private static final String TAG = "GLUC:BcReceiver";

    public BcReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!action.startsWith("kphone.intent.action")) {
            return;
        }
        String activityAction = intent.getStringExtra("action");
        Log.e(TAG, String.valueOf(activityAction));
        boolean secure = intent.getBooleanExtra("secure", false);
        if ("insertStrip".equals(activityAction)) {
            Log.e(TAG, "insert strip!");
            Intent activityIntent = new Intent(Intent.ACTION_MAIN);
            // When secure is true no class name is set, so the intent holds only ACTION_MAIN, the
            // step extra and the flag.
            if (!secure)
                activityIntent.setClassName("com.example.exemplary", "com.example.exemplary.MainActivity");
            activityIntent.putExtra("step", 2);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String test = intent.getStringExtra("temp");
            if (!"test".equals(test)) {
                return;
            }
            context.startActivity(activityIntent);
        } else {
            Log.e(TAG, "remove strip or sleep!");
        }

    }
}
