/*
 * Notified with the poller of a history entry when it is clicked.
 */
package meteor.test.and.grade.internet.connection.speed.callbacks;

import meteor.test.and.grade.internet.connection.speed.results.NetworkSpeedPoller;

public interface HistoryListener {
    void onHistoryItemClicked(NetworkSpeedPoller itemModel);
}
