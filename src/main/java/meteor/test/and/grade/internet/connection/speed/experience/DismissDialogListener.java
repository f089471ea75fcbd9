/*
 * Closes the shared MonsterDialog instance when clicked. It keeps the fragment passed to its
 * constructor, but onClick does not use it.
 */
package meteor.test.and.grade.internet.connection.speed.experience;

import android.view.View;

import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;

public final class DismissDialogListener implements View.OnClickListener {
    final SpeedtestFragment fragment;

    public DismissDialogListener(final SpeedtestFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        MonsterDialog.getInstance().dismiss();
    }
}
