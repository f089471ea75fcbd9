/*
 * Tests of the feedback screen, which builds a SENDTO intent for mailto: with a subject taken from
 * the chosen option and the typed text as body. A rating in the launch intent, or one picked on
 * screen, goes first in the body. A mail app must be registered with the package manager before
 * the screen sends. Without one the screen starts nothing and shows a toast instead.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageMonsterActivityTest {

    /**
     * Registers an activity that resolves SENDTO on mailto:, so the screen's lookup for a mail app
     * finds one.
     */
    private static void installMailApp() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.example";
        mail.activityInfo.name = "mail.example.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
    }

    /**
     * setup() runs the full start-up, so the views exist before any click.
     */
    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(MessageMonsterActivity.class, intent).setup().get();
    }

    @Test
    public void feedbackGoesToTheMailAppWithItsOptionAsSubject() {
        installMailApp();
        Activity monster = open(new Intent(RuntimeEnvironment.getApplication(), MessageMonsterActivity.class));
        // rbBug picks the option whose subject becomes "Meteor - bug".
        monster.findViewById(R.id.rbBug).performClick();
        ((EditText) monster.findViewById(R.id.etFeedback)).setText("The map is slow");
        monster.findViewById(R.id.btSendFeedback).performClick();

        // The mail intent is started for a result; its action, data, subject and text are each
        // checked in turn.
        ShadowActivity.IntentForResult mail = shadowOf(monster).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, mail.intent.getAction());
        assertEquals("mailto:", mail.intent.getDataString());
        assertEquals("Meteor - bug", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The map is slow", mail.intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ratingGoesFirstInTheBodyAndMarksTheDialogRated() {
        installMailApp();
        // RATING_VALUE 3 is the incoming rating; clicking star 4 below replaces it, so the body
        // says 4.
        Activity monster = open(new Intent(RuntimeEnvironment.getApplication(), MessageMonsterActivity.class).putExtra("RATING_VALUE", 3));
        monster.findViewById(R.id.ratingStar4).performClick();
        EditText input = monster.findViewById(R.id.etFeedback);
        input.setText("Nice");
        // Pressing Done on the keyboard sends the message just as the send button does.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Intent mail = shadowOf(monster).getNextStartedActivityForResult().intent;
        assertEquals("Meteor - rating", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The rating line comes first, then a newline, then the typed text, giving "Rating value:
        // 4\nNice".
        assertEquals("Rating value: 4\nNice", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Sending a rating also sets the flag that marks the rate dialog as answered.
        assertTrue(AppPreferences.getPreferences().getBoolean("pref_monster_dialog_rated", false));
    }

    @Test
    public void emptyMessageShowsAnErrorAndNoMailAppShowsAToast() {
        // No mail app is registered in this test, so both branches of the send check can be
        // reached.
        Activity monster = open(new Intent(RuntimeEnvironment.getApplication(), MessageMonsterActivity.class));
        EditText input = monster.findViewById(R.id.etFeedback);
        monster.findViewById(R.id.btSendFeedback).performClick();
        // An empty message is refused with an error on the field, and no toast appears.
        assertEquals(monster.getString(R.string.please_write_something), input.getError().toString());
        assertNull(ShadowToast.getLatestToast());

        input.setText("Hello");
        monster.findViewById(R.id.btSendFeedback).performClick();
        // With text but no mail app, nothing is started and the no-app toast is shown.
        assertNull(shadowOf(monster).getNextStartedActivity());
        assertEquals(monster.getString(R.string.no_email_app_installed), ShadowToast.getTextOfLatestToast());
    }
}
