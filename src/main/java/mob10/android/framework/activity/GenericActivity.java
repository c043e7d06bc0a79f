package mob10.android.framework.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Classe generica para evolução da plataforma FrameWork Android que exige o passo de avisos externos.
 * 
 * @see Sem layout direto.
 */
public class GenericActivity extends Activity {

	/**
	 * Keys are this prefix plus a zero-based position, e.g. "CHAVE_PARAMETRO_0",
	 * "CHAVE_PARAMETRO_1". They link the String... overload to getParametroPeloIndice. The list
	 * and tab variants use the same text, so the caller and the started screen may be any of the
	 * three classes.
	 */
	private static String CHAVE_PARAMETRO = "CHAVE_PARAMETRO_";
	/**
	 * Values queued by the setParametro methods for the next activity. The bundle is created on
	 * first use and never cleared after a start, so each later start through the two-argument
	 * overload sends the same values again.
	 */
	private Bundle parametrosPassados = null;

	/**
	 * Método utilizado para notificação dos widgets ou outros objetos que necessitam acompanhar os passos de outras activities.
	 * 
	 * @param passo
	 *            Inteiro identificando o passo.
	 * @param valores
	 *            Array de valores.
	 */
	public void avisarActivity(final long passo, final Object... valores) {

	}

	/**
	 * Método utilizado para notificação de finalização das Activities pai seguindo com a invocação da Activity filha.
	 * 
	 * @param passo
	 *            Inteiro identificando o passo.
	 * @param valores
	 *            Array de valores.
	 */
	public void fimServico(final long passo, final Object... valores) {

	}

	/**
	 * Método para início de uma nova Activity, podendo finalizar a atual.
	 * 
	 * @param activity
	 *            Classe da Activity que será iniciada.
	 * @param finalizar
	 *            Boolean true (finalizar) ou false (não);
	 * @param parametros
	 *            Bundle com os parâmetros da Activty.
	 */
	public void comecarNovaActivity(final Class<?> activity, final boolean finalizar, final Bundle parametros) {
		// The bundle is attached as given; parametrosPassados is neither read nor changed.
		final Intent it = new Intent(this.getApplicationContext(), activity);
		if (parametros != null) {
			it.putExtras(parametros);
		}
		this.startActivity(it);
		// finish() runs after the new activity is requested, so this screen leaves the back stack
		// and Back does not return to it.
		if (finalizar) {
			GenericActivity.this.finish();
		}
	}

	/**
	 * Método para início de uma nova Activity, podendo finalizar a atual.
	 * 
	 * @param activity
	 *            Classe da Activity que será iniciada.
	 * @param finalizar
	 *            Boolean true (finalizar) ou false (não);
	 * @param parametros
	 *            String[] com parâmetros.
	 */
	public void comecarNovaActivity(final Class<?> activity, final boolean finalizar, final String... parametros) {
		final Intent it = new Intent(this.getApplicationContext(), activity);
		// A null array sends no extras at all, not even values stored earlier by the setParametro
		// methods.
		if (parametros != null) {
			// This replaces any bundle filled by the setParametro methods, so those values are not
			// sent and are lost for later calls too. An empty array still attaches an empty
			// bundle.
			this.parametrosPassados = new Bundle();
			int indice = 0;
			for (final String p : parametros) {
				this.parametrosPassados.putString(CHAVE_PARAMETRO + indice, p);
				indice++;
			}
			it.putExtras(this.parametrosPassados);
		}
		this.startActivity(it);
		if (finalizar) {
			GenericActivity.this.finish();
		}
	}

	/**
	 * Método para início de uma nova Activity, podendo finalizar a atual.
	 * 
	 * @param activity
	 *            Classe da Activity que será iniciada.
	 * @param finalizar
	 *            Boolean true (finalizar) ou false (não);
	 */
	public void comecarNovaActivity(final Class<?> activity, final boolean finalizar) {
		// A call with only class and flag resolves here, not to the String... overload with an
		// empty array, so it sends whatever was stored.
		final Intent it = new Intent(this.getApplicationContext(), activity);
		if (this.parametrosPassados != null) {
			it.putExtras(this.parametrosPassados);
		}
		this.startActivity(it);
		if (finalizar) {
			GenericActivity.this.finish();
		}
	}

	/**
	 * Método para obter parâmetro da activity atual.
	 * 
	 * @param chave
	 *            Chave na forma de string.
	 */
	public String getParametroString(final String chave) {
		// The empty string comes back only when the intent has no extras. If extras exist but lack
		// the key, Bundle.getString gives null.
		String valor = "";
		final Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			valor = extras.getString(chave);
		}
		return valor;
	}

	/**
	 * Método para definir parâmetro a ser passado à próxima activity.
	 * 
	 * @param chave
	 *            Chave na forma de string.
	 */
	public void setParametroString(final String chave, final String valor) {
		if (this.parametrosPassados == null) {
			this.parametrosPassados = new Bundle();
		}
		this.parametrosPassados.putString(chave, valor);
	}

	/**
	 * Método para obter parâmetro da activity atual.
	 * 
	 * @param chave
	 *            Chave na forma de string.
	 */
	public int getParametroInt(final String chave) {
		// Missing extras and a missing key both give 0, so an absent value cannot be told apart
		// from a stored 0. The boolean, double and long getters behave the same way.
		int valor = 0;
		final Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			valor = extras.getInt(chave);
		}
		return valor;
	}

	/**
	 * Método para definir parâmetro a ser passado à próxima activity.
	 * 
	 * @param chave
	 *            Chave na forma de string.
	 */
	public void setParametroInt(final String chave, final int valor) {
		if (this.parametrosPassados == null) {
			this.parametrosPassados = new Bundle();
		}
		this.parametrosPassados.putInt(chave, valor);
	}

	/**
	 * Método para obter parâmetro da activity atual.
	 * 
	 * @param chave
	 *            Chave na forma de string.
	 */
	public boolean getParametroBoolean(final String chave) {
		boolean valor = false;
		final Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			valor = extras.getBoolean(chave);
		}
		return valor;
	}

	/**
	 * Método para definir parâmetro a ser passado à próxima activity.
	 * 
	 * @param chave
	 *            Chave na forma de string.
	 */
	public void setParametroBoolean(final String chave, final boolean valor) {
		if (this.parametrosPassados == null) {
			this.parametrosPassados = new Bundle();
		}
		this.parametrosPassados.putBoolean(chave, valor);
	}

	/**
	 * Método para obter parâmetro da activity atual.
	 * 
	 * @param chave
	 *            Chave na forma de string.
	 */
	public double getParametroDouble(final String chave) {
		double valor = 0;
		final Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			valor = extras.getDouble(chave);
		}
		return valor;
	}

	/**
	 * Método para definir parâmetro a ser passado à próxima activity.
	 * 
	 * @param chave
	 *            Chave na forma de string.
	 */
	public void setParametroDouble(final String chave, final double valor) {
		if (this.parametrosPassados == null) {
			this.parametrosPassados = new Bundle();
		}
		this.parametrosPassados.putDouble(chave, valor);
	}

	/**
	 * Método para obter parâmetro da activity atual.
	 * 
	 * @param chave
	 *            Chave na forma de string.
	 */
	public long getParametroLong(final String chave) {
		long valor = 0L;
		final Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			valor = extras.getLong(chave);
		}
		return valor;
	}

	/**
	 * Método para definir parâmetro a ser passado à próxima activity.
	 * 
	 * @param chave
	 *            Chave na forma de string.
	 */
	public void setParametroLong(final String chave, final long valor) {
		if (this.parametrosPassados == null) {
			this.parametrosPassados = new Bundle();
		}
		this.parametrosPassados.putLong(chave, valor);
	}

	/**
	 * Método para obter parâmetro da activity atual pela posição.
	 * 
	 * @param indice
	 *            Posição do parâmetro passado como String[].
	 */
	public String getParametroPeloIndice(final int indice) {
		String valor = "";
		final Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			valor = extras.getString(CHAVE_PARAMETRO + indice);
		}
		return valor;
	}

}
