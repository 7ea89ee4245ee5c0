package in.co.drarelin.vitalsservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import in.co.drarelin.vitalsbt.VitalsBT;

/**
 * Bound service that keeps the one VitalsBT of the process. VitalsServiceConnection creates it on
 * the first connection, with the licence key of the client that bound; VitalsClient then forwards
 * every device call to it.
 */
public class VitalsService extends Service {
	public static VitalsBT mVitalsBT = null;

	private final IBinder binder = new Binder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
