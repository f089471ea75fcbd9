/*
 * One no-argument callback, run when a dialog action happens.
 */
package meteor.test.and.grade.internet.connection.speed.callbacks;

public interface DialogActionListener {
    void onAction();
}
