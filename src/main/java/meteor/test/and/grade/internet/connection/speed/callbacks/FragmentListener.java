/*
 * Receives a support-library Fragment from whichever code calls it.
 */
package meteor.test.and.grade.internet.connection.speed.callbacks;

import android.support.v4.app.Fragment;

public interface FragmentListener {
    void onFragment(Fragment fragment);
}
