package meteor.test.and.grade.internet.connection.speed.activities;

import meteor.test.and.grade.internet.connection.speed.callbacks.DialogActionListener;

final class AppChooserActivity$Row$1$2 implements DialogActionListener
{
    AppChooserActivity$Row$1$2(AppChooserActivity$Row$1 this$0)
    {
        parent = this$0;
    }

    @Override
    public final void onAction()
    {
        // 0 is View.VISIBLE and 8 is View.GONE. The row content shows and the overlay leaves the
        // layout.
        parent.row.content.setVisibility(0);
        parent.row.activity.overlay.view.setVisibility(8);
    }

    final AppChooserActivity$Row$1 parent;
}
