/*
 * Checks that the measurement listener service forwards routine output to a client Messenger
 * registered with message 1, and forwards nothing once message 2 has removed it. The test binds
 * the service directly and uses a main-looper Handler as the client. It runs routine 3 through the
 * shared RoutineRunner and then idles the main looper so queued deliveries arrive before the
 * asserts. Order matters: send idles the looper, so registration is handled before the routine
 * runs.
 */
package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.routines.RoutineRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoGsmBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

@RunWith(RobolectricTestRunner.class)
public class UiMeasurementListenerServiceTest {

    /** A registered client gets each routine result (3) and its cells (4, 5, 6); unregistered, nothing. */
    @Test
    public void registeredClientReceivesMeasurements() throws RemoteException {
        Application app = RuntimeEnvironment.getApplication();
        // Collection speed 0: rows are stored, not sent.
        SystemUtils.startSdkWithDefaults(app);
        // Location permission and one registered GSM cell give the routine cell info to report,
        // which is where the GSM item checked at index 2 comes from.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(
                Collections.<CellInfo>singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(true).build()));
        final List<Message> received = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // A copy is kept because the looper recycles the delivered Message after
                // handleMessage returns, which would clear the fields read later.
                received.add(Message.obtain(message));
            }
        });
        UiMeasurementListenerService service = Robolectric.buildService(UiMeasurementListenerService.class).create().get();
        // Messages sent through this Messenger reach the service only when the main looper is
        // idled, so each send is followed by an idle.
        Messenger messenger = new Messenger(service.onBind(new Intent(app, UiMeasurementListenerService.class)));

        send(messenger, 1, client);
        RoutineRunner.getInstance().run(app, 3);
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> whats = new ArrayList<>();
        for (Message message : received) {
            whats.add(message.what);
        }
        // The expected order is one result message (what 3), then three messages with whats 4, 5
        // and 6.
        assertEquals(Arrays.asList(3, 4, 5, 6), whats);
        assertEquals(3, received.get(0).getData().getBundle("result").getInt("routine"));
        assertEquals("GSM", received.get(2).getData().getBundle("item").getString("CELL_TYPE"));

        send(messenger, 2, client);
        RoutineRunner.getInstance().run(app, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // The count is still 4, so the second run sent nothing to the removed client.
        assertEquals(4, received.size());
    }

    private static void send(Messenger messenger, int what, Messenger replyTo) throws RemoteException {
        Message message = Message.obtain(null, what);
        // replyTo carries the client Messenger that what 1 registers and what 2 removes.
        message.replyTo = replyTo;
        messenger.send(message);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
