/*
 * A two-tab pager for looking up orders: the unsent-orders fragment comes first and the returns
 * fragment second.
 */
package raldetec.argos.activity.ui.main;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import raldetec.argos.activity.ConsultaPedidoFragmentNaoEnviados;
import raldetec.argos.activity.ConsultaPedidoFragmentRetornos;

public class ConsultaPedidoPagerAdapter extends ArgosPagerAdapter {

	public ConsultaPedidoPagerAdapter(Context contexto, FragmentManager fm) {
		// Titles and classes are paired by index, so reordering one array without the other puts
		// the wrong label on a tab.
		super(contexto, fm, new String[] { "Não enviados", "Retorno" }, ConsultaPedidoFragmentNaoEnviados.class, ConsultaPedidoFragmentRetornos.class);
	}
}
