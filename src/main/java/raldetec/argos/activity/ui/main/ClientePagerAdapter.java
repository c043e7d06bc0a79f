/*
 * A one-tab pager whose only page, titled "Por relatório", is a ConsultaClienteFragmentRelatorio
 * built from its class name.
 */
package raldetec.argos.activity.ui.main;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import raldetec.argos.activity.ConsultaClienteFragmentRelatorio;

public class ClientePagerAdapter extends ArgosPagerAdapter {

	public ClientePagerAdapter(Context contexto, FragmentManager fm) {
		super(contexto, fm, new String[] { "Por relatório" }, ConsultaClienteFragmentRelatorio.class);
	}
}
