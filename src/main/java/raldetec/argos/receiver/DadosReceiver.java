package raldetec.argos.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

import raldetec.argos.bd.RepositorioRoteiro;

/**
 * Evidence: the name (data); its caller, ArgosService.onStart, which sets the alarm on every start; and
 * RepositorioRoteiro.apagarRegistrosAntigos, which nothing calls. Behaviour: a daily inexact alarm (the interval
 * is not in the code) deletes route entries older than 30 days, the window RepositorioRetornoPedido uses.
 */
public class DadosReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Repositorio.checarBD(context, "ArgosPedidos.db3", 6);
			RepositorioRoteiro.instance().apagarRegistrosAntigos(DataUtil.somarQtdDias(-30, new Date()));
		} catch (Exception e) {
		}
	}

	/**
	 * An equal PendingIntent replaces the alarm of an earlier call, so there is only ever one.
	 */
	public void SetAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, DadosReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, pi);
	}
}
