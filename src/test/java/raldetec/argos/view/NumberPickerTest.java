/*
 * Checks the project's NumberPicker. setCurrent clamps to the range, and the Formatter sets the
 * text of its EditText child. The OnChangedListener receives the platform's change with old and
 * new values and may set the value again without being called twice.
 */
package raldetec.argos.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {

	@Test
	public void faixaFormatoEListenerReentrante() {
		final NumberPicker np = new NumberPicker(RuntimeEnvironment.getApplication(), null);
		// Faixa padrao, sem setRange.
		np.setCurrent(250);
		// 250 is kept before any setRange, so the default range reaches at least 250.
		assertEquals(250, np.getCurrent());

		np.setRange(0, 99);
		np.setCurrent(150);
		// 150 is above the new maximum, so it is clamped to 99.
		assertEquals(99, np.getCurrent());

		np.setFormatter(new NumberPicker.Formatter() {
			public String toString(int value) {
				return value < 10 ? "0" + value : "" + value;
			}
		});
		np.setCurrent(5);
		EditText campo = null;
		// The EditText is found by scanning the children; the last one found is kept.
		for (int i = 0; i < np.getChildCount(); i++) {
			if (np.getChildAt(i) instanceof EditText) campo = (EditText) np.getChildAt(i);
		}
		// The formatter pads 5 to 05.
		assertEquals("05", campo.getText().toString());

		// Slots hold the old value, the new value and the call count.
		final int[] recebido = new int[3];
		np.setOnChangeListener(new NumberPicker.OnChangedListener() {
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				recebido[0] = oldVal;
				recebido[1] = newVal;
				recebido[2]++;
				picker.setCurrent(10);
			}
		});
		// A plataforma avisa a troca de 5 para 7; o listener reposiciona em 10 sem ser chamado de novo.
		shadowOf(np).getOnValueChangeListener().onValueChange(np, 5, 7);
		// A call count of 1 proves the listener's own setCurrent did not call it again.
		assertArrayEquals(new int[]{5, 7, 1}, recebido);
		assertEquals(10, np.getCurrent());
	}
}
