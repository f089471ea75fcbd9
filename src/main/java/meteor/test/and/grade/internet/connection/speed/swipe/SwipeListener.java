package meteor.test.and.grade.internet.connection.speed.swipe;

/**
 * Told when a list row has been swiped away.
 */
public interface SwipeListener {
    void onItemSwiped(int position);
}
