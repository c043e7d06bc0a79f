/*
 * Immutable triple of strings set once by the constructor; toString shows only empresa, so entries
 * with equal empresa print alike.
 */
package raldetec.argos.entity;

public class BancoEmpresa {
	public final String empresa;
	public final String usuario;
	public final String data;

	public BancoEmpresa(final String empresa,
			final String usuario,
			final String data) {
		this.empresa = empresa;
		this.usuario = usuario;
		this.data = data;
	}

	@Override
	public String toString() {
		return empresa;
	}
}
