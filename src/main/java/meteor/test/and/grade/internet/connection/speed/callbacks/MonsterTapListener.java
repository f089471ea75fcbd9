/*
 * Called with no arguments when the monster figure is tapped.
 */
package meteor.test.and.grade.internet.connection.speed.callbacks;

public interface MonsterTapListener {
    void onMonsterTapped();
}
