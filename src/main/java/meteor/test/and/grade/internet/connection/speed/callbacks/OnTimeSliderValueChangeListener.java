/*
 * Receives the new integer value whenever a time slider changes.
 */
package meteor.test.and.grade.internet.connection.speed.callbacks;

public interface OnTimeSliderValueChangeListener {
    void onTimeSliderValueChange(int value);
}
