/*
 * Starts ArgosService twice and checks that the alarm manager then holds two alarms, one for
 * ArgosReceiver and one for DadosReceiver, so the second start adds none.
 */
package raldetec.argos.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import raldetec.argos.receiver.ArgosReceiver;
import raldetec.argos.receiver.DadosReceiver;

@RunWith(RobolectricTestRunner.class)
public class ArgosServiceTest {

	@Test
	public void cadaInicioMantemUmAlarmePorReceiver() {
		// One created service receives two start commands with ids 1 and 2.
		Robolectric.buildService(ArgosService.class).create().startCommand(0, 1).startCommand(0, 2);

		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> alarmes = shadowOf(am).getScheduledAlarms();
		assertEquals(2, alarmes.size());
		// Each alarm's PendingIntent is read back through its saved Intent to name the target
		// receiver.
		assertEquals(ArgosReceiver.class.getName(), shadowOf(alarmes.get(0).operation).getSavedIntent().getComponent().getClassName());
		assertEquals(DadosReceiver.class.getName(), shadowOf(alarmes.get(1).operation).getSavedIntent().getComponent().getClassName());
	}
}
