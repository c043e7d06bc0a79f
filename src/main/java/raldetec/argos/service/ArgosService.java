/*
 * Unbound service that, each time it receives a start request, schedules the alarms of
 * ArgosReceiver and DadosReceiver with the application context and keeps no state of its own.
 */
package raldetec.argos.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import raldetec.argos.receiver.ArgosReceiver;
import raldetec.argos.receiver.DadosReceiver;

public class ArgosService extends Service{
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null makes the service unbindable, so it runs only through start requests.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		new ArgosReceiver().SetAlarm(getApplicationContext());
		new DadosReceiver().SetAlarm(getApplicationContext());
	}

}
