package meteor.test.and.grade.internet.connection.speed.activities;

import android.view.View;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callbacks.DialogCallback;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;

final class AppChooserActivity$7 implements DialogCallback
{
    AppChooserActivity$7(AppChooserActivity this$0)
    {
        activity = this$0;
    }

    @Override
    public final void onReady()
    {
        // The dialog is stored on the activity so the button handler dismisses this same instance.
        activity.monsterDialog = MonsterDialog.getInstance();
        MonsterDialog dialog = activity.monsterDialog;
        String label = activity.getString(R.string.got_it);

        dialog.setPrimaryButton(label, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppPreferences.getInstance();
                // Records that the app chooser dialog was acknowledged, before closing it.
                AppPreferences.setFlag("pref_monster_dialog_app_chooser");
                activity.monsterDialog.dismiss();
            }
        });

        // The message is shown only after the primary button is configured, so the dialog never
        // appears without its button.
        activity.monsterDialog.showMessage(
                activity.getString(R.string.monster_dialog_appchooser_title),
                activity.getString(R.string.monster_dialog_appchooser_message));
    }

    final AppChooserActivity activity;
}
