package in.co.drarelin.vitalsservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import in.co.drarelin.vitalsbt.OnVitalsBTBaseListener;
import in.co.drarelin.vitalsbt.VitalsBT;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

/**
 * Connects a VitalsClient to the service's shared VitalsBT: the first connection creates that
 * instance from the client's license and hands over strips queued before it existed, and each
 * connection registers the client's context as a listener, which disconnection removes.
 */
final class VitalsServiceConnection
  implements ServiceConnection
{
  final VitalsClient client;
  VitalsServiceConnection(VitalsClient client)
  {
    this.client = client;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    try {
		if (VitalsService.mVitalsBT == null){
			// If the license is rejected the exception is caught below and the instance stays
			// null, so no listener is added.
			VitalsService.mVitalsBT = new VitalsBT(this.client.licenseKey);
			VitalsService.mVitalsBT.addStrips(this.client.pendingStrips);
			this.client.pendingStrips.clear();
		}
	} catch (VitalsLicenseException e) {
	}
	if (VitalsService.mVitalsBT != null){
	    VitalsService.mVitalsBT.addListener(((OnVitalsBTBaseListener)this.client.context));
	}
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
	  if (VitalsService.mVitalsBT != null){
		  VitalsService.mVitalsBT.removeListener((OnVitalsBTBaseListener)this.client.context);
	  }
    // Only connected is cleared; bound stays as doBind set it.
    this.client.connected = false;
  }
}
