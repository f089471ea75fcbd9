/*
 * Lets the user write feedback or a star rating and hands it to an email app as a prefilled
 * message. Intent extras choose the mode: "RATING_VALUE" shows five star buttons, hides the topic
 * radio group and puts the rating in front of the text. Otherwise the checked radio button picks
 * the subject, and "REQUEST_MORE_APPS" preselects the idea option. The keyboard's Done action and
 * the send button both reject empty text, claim the shared sending flag, build an ACTION_SENDTO
 * mailto intent and start it with request code 100. onActivityResult then shows a thank-you
 * message, and onPostResume clears the flag and hides the progress bar.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;

public class MessageMonsterActivity extends BaseActivity {

    private Toolbar toolbar;
    /**
     * Guards against sending twice. It is set when a send starts and cleared when no email app is
     * found or the activity resumes.
     */
    private AtomicBoolean sending = new AtomicBoolean(false);
    private TextView headerTitle;
    private EditText messageInput;
    private ImageButton sendButton;
    private LinearLayout starsLayout;
    ImageButton[] starButtons;
    private ProgressBar progressBar;
    private RadioGroup optionsGroup;

    /**
     * Set once in onCreate when the RATING_VALUE extra is present; it switches both send paths to
     * rating subjects and text.
     */
    private boolean isRating = false;
    /**
     * Number of filled stars. It starts from the intent extra and is then changed by star taps to
     * a value from 1 to 5.
     */
    int ratingValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_monster);

        toolbar = (Toolbar) findViewById(R.id.toolbarMessageMonsterActivity);
        toolbar.setTitle(R.string.message_monster);
        setSupportActionBar(toolbar);

        try {
            // The NullPointerException from a missing action bar is caught and logged so the
            // screen still opens.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
        }

        getSupportActionBar().show();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        headerTitle = (TextView) findViewById(R.id.titleMessageMonster);
        messageInput = (EditText) findViewById(R.id.etFeedback);
        sendButton = (ImageButton) findViewById(R.id.btSendFeedback);
        progressBar = (ProgressBar) findViewById(R.id.pbActivityIndicator);

        optionsGroup = (RadioGroup) findViewById(R.id.rgFeedbackOptions);
        starsLayout = (LinearLayout) findViewById(R.id.layoutStars);

        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewMessageMonster);
        // All three text-change stages scroll the ScrollView to its bottom, so the view stays
        // pinned there while the user types.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                scrollView.scrollTo(0, scrollView.getBottom());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scrollView.scrollTo(0, scrollView.getBottom());
            }

            @Override
            public void afterTextChanged(Editable s) {
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        });


        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is handled; any other action returns false and the default
                // editor handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String msg = messageInput.getText().toString();
                    // Empty text puts an error on the field and sends nothing, but the Done action
                    // still counts as handled.
                    if (msg == null || msg.isEmpty()) {
                        messageInput.requestFocus();
                        messageInput.setError(getResources().getString(R.string.please_write_something));
                    } else {

                        // getAndSet returns the previous value, so only a send that finds the flag
                        // false goes ahead and sets it in the same step.
                        if (sending.getAndSet(true)) {
                            // Already sending
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            // This default stays when no radio button is checked, because
                            // getCheckedRadioButtonId then returns -1 and matches no case.
                            String subject = "Meteor - feedback";

                            if (isRating) {
                                AnalyticsTracker.INSTANCE.sendEvent("MessageMonsterActivity", "Monster dialog, rate", "User has rated", ratingValue);
                                // The dialog is marked as rated in preferences as soon as the send
                                // starts, whether or not the user finishes the email.
                                AppPreferences.getInstance().setDialogRated();
                                subject = "Meteor - rating";
                                // A rating of 4 with the text "Great" becomes "Rating value:
                                // 4\nGreat".
                                msg = "Rating value: " + ratingValue + "\n" + msg;
                            } else {
                                switch (optionsGroup.getCheckedRadioButtonId()) {
                                    case R.id.rbHello:
                                        subject = "Meteor - feedback";
                                        break;
                                    case R.id.rbImprove:
                                        subject = "Meteor - improvement";
                                        break;
                                    case R.id.rbBug:
                                        subject = "Meteor - bug";
                                        break;
                                    case R.id.rbIdea:
                                        subject = "Meteor - idea for feature";
                                        break;
                                }
                            }

                            if (msg != null && !msg.isEmpty()) {
                                Intent sendEmail = new Intent();
                                sendEmail.setAction(Intent.ACTION_SENDTO);
                                // ACTION_SENDTO with a bare mailto: URI resolves only to apps that
                                // handle email; recipient, subject and body go in extras.
                                sendEmail.setData(Uri.parse("mailto:"));
                                sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
                                sendEmail.putExtra(Intent.EXTRA_TEXT, msg);
                                sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                                // With no email app to resolve the intent, the flag and progress
                                // bar are reset here, so the user can try again.
                                if (sendEmail.resolveActivity(getPackageManager()) != null) {
                                    // Request code 100 is the value onActivityResult checks before
                                    // showing thanks.
                                    MessageMonsterActivity.this.startActivityForResult(sendEmail, 100);
                                } else {
                                    Toast.makeText(MessageMonsterActivity.this, getString(R.string.no_email_app_installed), Toast.LENGTH_LONG).show();
                                    sending.set(false);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Runs the same steps as the Done handler above, so a change to subjects, text or the
        // intent must be made in both places.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = messageInput.getText().toString();

                if (msg == null || msg.isEmpty()) {
                    messageInput.requestFocus();
                    messageInput.setError(getResources().getString(R.string.please_write_something));
                } else {
                    if (sending.getAndSet(true)) {
                        // Already sending
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        String subject = "Meteor - feedback";
                        if (isRating) {
                            AnalyticsTracker.INSTANCE.sendEvent("MessageMonsterActivity", "Monster dialog, rate", "User has rated", ratingValue);
                            AppPreferences.getInstance().setDialogRated();
                            subject = "Meteor - rating";
                            msg = "Rating value: " + ratingValue + "\n" + msg;
                        } else {
                            switch (optionsGroup.getCheckedRadioButtonId()) {
                                case R.id.rbHello:
                                    subject = "Meteor - feedback";
                                    break;
                                case R.id.rbImprove:
                                    subject = "Meteor - improvement";
                                    break;
                                case R.id.rbBug:
                                    subject = "Meteor - bug";
                                    break;
                                case R.id.rbIdea:
                                    subject = "Meteor - idea for feature";
                                    break;
                            }
                        }

                        if (msg != null && !msg.isEmpty()) {
                            Intent sendEmail = new Intent();
                            sendEmail.setAction(Intent.ACTION_SENDTO);
                            sendEmail.setData(Uri.parse("mailto:"));
                            sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
                            sendEmail.putExtra(Intent.EXTRA_TEXT, msg);
                            sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                            if (sendEmail.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(sendEmail, 100);
                            } else {
                                Toast.makeText(MessageMonsterActivity.this, getString(R.string.no_email_app_installed), Toast.LENGTH_LONG).show();
                                sending.set(false);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });

        // When the send button gains focus, for example through keyboard or D-pad navigation, it
        // clicks itself, so moving focus onto it sends.
        sendButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.performClick();
                }
            }
        });

        // Check if this activity was called to set a rating
        Intent intent = getIntent();
        if (intent.hasExtra("RATING_VALUE")) {
            isRating = true;
            starsLayout.setVisibility(View.VISIBLE);
            headerTitle.setText(getResources().getString(R.string.message_monster_header_vote));
            // A missing or zero value leaves every star empty.
            ratingValue = intent.getIntExtra("RATING_VALUE", 0);

            // INVISIBLE hides the topic options but keeps their space in the layout, unlike GONE.
            optionsGroup.setVisibility(View.INVISIBLE);
            messageInput.setHint(getResources().getString(R.string.message_monster_hint_vote));

            starButtons = new ImageButton[5];
            starButtons[0] = (ImageButton) findViewById(R.id.ratingStar1);
            starButtons[1] = (ImageButton) findViewById(R.id.ratingStar2);
            starButtons[2] = (ImageButton) findViewById(R.id.ratingStar3);
            starButtons[3] = (ImageButton) findViewById(R.id.ratingStar4);
            starButtons[4] = (ImageButton) findViewById(R.id.ratingStar5);

            for (int i = 0; i < starButtons.length; i++) {
                // Stars below ratingValue are filled; with a value of 3, indices 0 to 2 show
                // filled and 3 to 4 show empty.
                starButtons[i].setImageResource(i < ratingValue ? R.drawable.star_fill : R.drawable.star_empty);

                // Each listener captures its own final copy of the star's 1-based value; the loop
                // index cannot be used inside the inner class.
                final int starValue = i + 1;
                starButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the star that is already selected does nothing, and no tap can
                        // set the rating back to 0.
                        if (ratingValue != starValue) {
                            ratingValue = starValue;

                            AnalyticsTracker.INSTANCE.sendEvent("MessageMonsterActivity", "Monster message rate value changed", "Rate", ratingValue);

                            // Highlight stars
                            for (int j = 0; j < starButtons.length; j++) {
                                starButtons[j].setImageResource(j < starValue ? R.drawable.star_fill : R.drawable.star_empty);
                            }
                        }
                    }
                });
            }

        } else {
            starsLayout.setVisibility(View.GONE);
            headerTitle.setText(getResources().getString(R.string.message_monster_header));
            if (intent.hasExtra("REQUEST_MORE_APPS")) {
                ((RadioButton) findViewById(R.id.rbIdea)).setChecked(true);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so the thank-you message shows for any return from the email
        // app, including a cancel.
        if (requestCode == 100) {
            RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.activity_message_monster);
            String message = getString(R.string.thanks_for_feedback);
            // The Snackbar needs a parent view; if the root layout is not found, a Toast shows the
            // same text.
            if (mainLayout != null) {
                Snackbar snackbar = Snackbar
                        .make(mainLayout, message, Snackbar.LENGTH_LONG);
                snackbar.show();
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume also runs on return from the email app, so clearing the flag here allows
        // another send; it runs on first launch too.
        sending.set(false);
        progressBar.setVisibility(View.GONE);
    }
}
