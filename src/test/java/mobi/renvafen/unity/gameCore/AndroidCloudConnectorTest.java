/*
 * Checks the cloud connector of a freshly built GameCoreActivity: sign-in through the screen it
 * starts, the silent connection check, saving and loading named texts, and conflicts resolved by
 * time. Each test builds the activity through newActivity, which also calls init on the connector.
 * It then passes callbacks that append labels to events, and idles the main looper so posted work
 * and those callbacks run before the asserts. JUnit makes a new instance for each test, so events
 * always starts empty.
 */
package mobi.renvafen.unity.gameCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.SnapshotsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidCloudConnectorTest {
    private final List<String> events = new ArrayList<>();

    /**
     * Runs every task now queued on the main looper; without it, callbacks posted there have not
     * yet run when the asserts read events.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Callbacks are labelled Runnables, so the asserts see both which callbacks ran and in what
     * order.
     */
    private Runnable record(String event) {
        return () -> events.add(event);
    }

    private static GameCoreActivity newActivity() {
        GameCoreActivity activity = Robolectric.buildActivity(GameCoreActivity.class).setup().get();
        // Every connector these tests use has had init called before any other method.
        activity.getCloudConnector().init();
        return activity;
    }

    // Signs in through the sign-in screen, answered as playerId (null cancels the screen).
    private AndroidCloudConnector signIn(String playerId) {
        GameCoreActivity activity = newActivity();
        AndroidCloudConnector connector = activity.getCloudConnector();
        connector.signIn(record("complete"), record("fail"));
        idle();
        // Takes the intent that the sign-in call started for a result. GameCoreExample hands the
        // same request code back through deliverResult.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(49952, screen.requestCode);
        // RESULT_OK with the screen's answer signs playerId in; RESULT_CANCELED, used for null,
        // makes the connector run its fail callback.
        activity.onActivityResult(screen.requestCode,
                playerId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                GoogleSignIn.answerSignInScreen(activity, playerId));
        idle();
        return connector;
    }

    private void load(AndroidCloudConnector connector, String name) {
        connector.load(name, value -> events.add("loaded " + value), record("fail"));
        idle();
    }

    @Test
    public void signInScreenSignsThePlayerIn() {
        AndroidCloudConnector connector = signIn("player-1");
        assertEquals(Arrays.asList("complete"), events);
        assertEquals("player-1", connector.getPlayerId());
    }

    @Test
    public void cancelledSignInScreenFails() {
        AndroidCloudConnector connector = signIn(null);
        assertEquals(Arrays.asList("fail"), events);
        assertNull(connector.getPlayerId());
    }

    @Test
    public void checkPlayerConnectionIsSilentUntilAPlayerSignedIn() {
        GameCoreActivity before = newActivity();
        before.getCloudConnector().checkPlayerConnection(record("checked"));
        idle();
        assertEquals(Arrays.asList("checked"), events);
        // Before any sign-in, the check still calls back but starts no screen and leaves the
        // player null.
        assertNull(shadowOf(before).getNextStartedActivityForResult());
        assertNull(before.getCloudConnector().getPlayerId());

        signIn("player-2");
        events.clear();
        // A new activity and connector find player-2 without any screen, so the sign-in outlives
        // the activity it happened in.
        AndroidCloudConnector after = newActivity().getCloudConnector();
        after.checkPlayerConnection(record("checked"));
        idle();
        assertEquals(Arrays.asList("checked"), events);
        assertEquals("player-2", after.getPlayerId());
    }

    @Test
    public void savedTextsLoadBackByName() {
        AndroidCloudConnector connector = signIn("player-3");
        connector.save("progress", "level 7");
        // The non-ASCII text checks that the value survives the save and load unchanged.
        connector.save("settings", "Grüße, 日本 ✓");
        idle();
        // Drops the complete label left by signIn, so events holds only load results.
        events.clear();
        load(connector, "progress");
        load(connector, "settings");
        assertEquals(Arrays.asList("loaded level 7", "loaded Grüße, 日本 ✓"), events);

        // Loading closes the snapshot, so it can be saved and loaded again.
        connector.save("progress", "level 8");
        idle();
        load(connector, "progress");
        // The index is 2 because the two earlier loads are still in events.
        assertEquals("loaded level 8", events.get(2));
    }

    @Test
    public void loadBeforeSignInFails() {
        newActivity().getCloudConnector().load("progress", value -> events.add("loaded " + value), record("fail"));
        idle();
        assertEquals(Arrays.asList("fail"), events);
    }

    @Test
    public void conflictingSnapshotLoadsAsTheNewerSide() {
        AndroidCloudConnector connector = signIn("player-4");
        connector.save("newer-remote", "local");
        connector.save("older-remote", "local");
        idle();
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Leaves a remote version one hour (3_600_000 ms) after the local save, and another one
        // hour before it. Load must pick the later side, so newer-remote gives remote and
        // older-remote keeps local.
        SnapshotsClient.leaveConflict(app, "player-4", "newer-remote", "remote", now + 3_600_000);
        SnapshotsClient.leaveConflict(app, "player-4", "older-remote", "remote", now - 3_600_000);
        events.clear();
        load(connector, "newer-remote");
        load(connector, "older-remote");
        assertEquals(Arrays.asList("loaded remote", "loaded local"), events);
    }
}
