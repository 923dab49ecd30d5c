/*
 * Holds the activity it was created for; the reference is final, so each processor stays bound to
 * one activity for its whole life.
 */
package mobi.renvafen.unity.localNotification;

import android.app.Activity;

/**
 * Local notifications of the game, created by GameCoreActivity for the activity that hosts it.
 */
public class LocalNotificationProcessor {
    private final Activity activity;

    public LocalNotificationProcessor(Activity activity) {
        this.activity = activity;
    }
}
