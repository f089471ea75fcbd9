/*
 * Notified with the test result that has just been deselected.
 */
package meteor.test.and.grade.internet.connection.speed.callbacks;

import meteor.test.and.grade.internet.connection.speed.results.TestResult;

public interface ResultDeselectListener {
    void onResultDeselected(TestResult testResult);
}
