/*
 * Receives the new string value each time it changes.
 */
package meteor.test.and.grade.internet.connection.speed.callbacks;

public interface StringListener {
    void onChanged(String value);
}
