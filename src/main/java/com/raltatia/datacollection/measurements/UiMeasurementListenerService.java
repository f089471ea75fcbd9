/*
 * Relays measurements to UI clients that bind to this service and talk to it through Messengers. A
 * message with what 1 subscribes its replyTo Messenger and registers one shared
 * MeasurementListener with MeasurementRegistry. A message with what 2 unsubscribes, and once the
 * last client leaves the listener is unregistered. The listener sends a single result as what 3,
 * and sends a list as a framed sequence: 4, then one 5 per item, then 6. The client set is static,
 * so it is shared by every instance of the service.
 */
package com.raltatia.datacollection.measurements;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.raltatia.datacollection.messaging.Payload;
import com.raltatia.datacollection.messaging.ResultBundle;
import com.raltatia.datacollection.messaging.ResultMessage;
import com.raltatia.datacollection.messaging.ListMessage;
import com.raltatia.datacollection.messaging.MeasurementItemMessage;
import com.raltatia.datacollection.measurements.data.DeviceInfo;
import com.raltatia.datacollection.measurements.data.MeasurementItem;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementListener;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class UiMeasurementListenerService extends Service {

    /**
     * A copy-on-write set lets listener callbacks iterate over a snapshot while clients are added
     * or removed. Adding the same Messenger twice keeps one entry.
     */
    static final Set<Messenger> clients = new CopyOnWriteArraySet<>();
    /**
     * The handler has no explicit Looper, so it uses the Looper of the thread that constructs the
     * service.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * The listener is created lazily and then kept, so register and unregister receive the same
     * object for this instance.
     */
    private MeasurementListener listener;

    /**
     * A client that cannot receive the message is skipped silently and stays in the set.
     */
    static void sendWithData(Messenger client, int what, Payload data) {
        Message msg = new Message();
        msg.what = what;
        msg.setData(data.toBundle());
        try {
            client.send(msg);
        } catch (RemoteException | IllegalArgumentException exception) {
            // client death
        }
    }

    /**
     * Sends a bare command code with no data bundle, used for the list start and end markers.
     */
    static void sendCommand(Messenger client, int what) {
        Message msg = new Message();
        msg.what = what;
        try {
            client.send(msg);
        } catch (RemoteException exception) {
            // client death
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    final class IncomingHandler extends Handler {

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                // Subscribe: the listener is built on the first use only.
                case 1: {
                    if (listener == null) {
                        listener = new MeasurementListener() {
                            @Override
                            public final void onMeasurement(Measurement measurement) {
                                for (final Messenger client : clients) {
                                    // A new message is built for each client. The measurement must
                                    // be a MeasurementResult, or the cast throws.
                                    ResultMessage base = new ResultMessage((MeasurementResult) measurement);
                                    sendWithData(client, 3, new ResultBundle(base, DeviceInfo.current()));
                                }
                            }

                            @Override
                            public final void onMeasurements(List<Measurement> measurements) {
                                for (final Messenger client : clients) {
                                    // Frames the list for each client. For example, two
                                    // measurements produce 4, 5, 5, 6.
                                    sendCommand(client, 4);
                                    for (Measurement measurement : measurements) {
                                        // Each list element must be a MeasurementItem, or the cast
                                        // throws.
                                        MeasurementItemMessage item = new MeasurementItemMessage((MeasurementItem) measurement);
                                        sendWithData(client, 5, new ListMessage(item));
                                    }
                                    sendCommand(client, 6);
                                }
                            }
                        };
                    }

                    // Registration happens on every subscribe, not only on the first.
                    MeasurementRegistry.register(listener);
                    clients.add(message.replyTo);
                    break;
                }
                case 2: {
                    clients.remove(message.replyTo);
                    // The listener is unregistered only when no clients remain. For example, if
                    // two clients subscribe and one leaves, the size is 1 and updates keep flowing
                    // to the other.
                    if (clients.size() == 0) {
                        // If no subscribe has happened on this instance, a listener is built here
                        // so that unregister always receives a non-null object.
                        if (listener == null) {
                            listener = new MeasurementListener() {
                                @Override
                                public final void onMeasurement(Measurement measurement) {
                                    for (final Messenger client : clients) {
                                        ResultMessage base = new ResultMessage((MeasurementResult) measurement);
                                        sendWithData(client, 3, new ResultBundle(base, DeviceInfo.current()));
                                    }
                                }

                                @Override
                                public final void onMeasurements(List<Measurement> measurements) {
                                    for (final Messenger client : clients) {
                                        sendCommand(client, 4);
                                        for (Measurement measurement : measurements) {
                                            MeasurementItemMessage item = new MeasurementItemMessage((MeasurementItem) measurement);
                                            sendWithData(client, 5, new ListMessage(item));
                                        }
                                        sendCommand(client, 6);
                                    }
                                }
                            };
                        }
                        MeasurementRegistry.unregister(listener);
                    }
                    break;
                }
                default:
                    // Other message codes fall through to the default Handler behaviour.
                    super.handleMessage(message);
            }
        }
    }
}
