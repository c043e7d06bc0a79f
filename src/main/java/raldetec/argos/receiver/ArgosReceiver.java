package raldetec.argos.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mob10.android.framework.bd.Repositorio;

import raldetec.argos.util.Notificacao;

/**
 * Evidence: the name; its caller, ArgosService.onStart, which sets the alarm on every start; and
 * Notificacao.notificacaoPedidos, otherwise posted only when the home screen resumes. Behaviour: an hourly
 * inexact alarm (the interval is not in the code) posts the unsent-orders notification again.
 */
public class ArgosReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Repositorio.checarBD(context, "ArgosPedidos.db3", 6);
			Notificacao.notificacaoPedidos(context);
		} catch (Exception e) {
		}
	}

	/**
	 * An equal PendingIntent replaces the alarm of an earlier call, so there is only ever one.
	 */
	public void SetAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, ArgosReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_HOUR, pi);
	}
}
