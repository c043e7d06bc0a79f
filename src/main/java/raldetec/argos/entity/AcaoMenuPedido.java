/*
 * Immutable label-and-icon pair whose toString yields the label; a null Integer icon throws when
 * unboxed.
 */
package raldetec.argos.entity;

public class AcaoMenuPedido {
	public final String text;
	public final int icon;

	public AcaoMenuPedido(String text, Integer icon) {
		this.text = text;
		this.icon = icon;
	}

	@Override
	public String toString() {
		return text;
	}
}
