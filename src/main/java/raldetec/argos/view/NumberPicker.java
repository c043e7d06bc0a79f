package raldetec.argos.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Seletor de numero dos dialogos de quantidade, sobre o NumberPicker da plataforma com os nomes
 * que as telas usam. Sem setRange a faixa e 0 a FAIXA_MAXIMA. A roda nao da a volta: um valor fora
 * da faixa fica no limite mais proximo.
 */
public class NumberPicker extends android.widget.NumberPicker {

	private static final int FAIXA_MAXIMA = 99999;

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String toString(int value);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRange(0, FAIXA_MAXIMA);
	}

	/**
	 * Faixa com os dois limites inclusos.
	 */
	public void setRange(int min, int max) {
		setMinValue(min);
		setMaxValue(max);
		setWrapSelectorWheel(false);
	}

	/**
	 * Nao chama o OnChangedListener, por isso o listener pode chamar setCurrent.
	 */
	public void setCurrent(int current) {
		setValue(current);
	}

	public int getCurrent() {
		return getValue();
	}

	public void setOnChangeListener(final OnChangedListener listener) {
		setOnValueChangedListener(new OnValueChangeListener() {
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				listener.onChanged(NumberPicker.this, oldVal, newVal);
			}
		});
	}

	public void setFormatter(final Formatter formatter) {
		setFormatter(new android.widget.NumberPicker.Formatter() {
			public String format(int value) {
				return formatter.toString(value);
			}
		});
	}
}
