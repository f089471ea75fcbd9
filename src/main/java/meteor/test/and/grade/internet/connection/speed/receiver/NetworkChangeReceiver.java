/*
 * Passes each broadcast it receives to the Toggleable given at construction, switching it on or
 * off by whether SystemUtils reports an active network.
 */
package meteor.test.and.grade.internet.connection.speed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import meteor.test.and.grade.internet.connection.speed.callbacks.Toggleable;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

public final class NetworkChangeReceiver
		extends BroadcastReceiver
{
	private Toggleable listener;

	/**
	 * The context must implement Toggleable, or the cast throws ClassCastException.
	 */
	public NetworkChangeReceiver(Context context)
	{
		listener = ((Toggleable) context);
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if ((context != null) && (listener != null)) {
			listener.setActive(SystemUtils.isNetworkActive(context));
		}
	}
}
