/*
 * A product lookup pager that puts the supplier tab first and the history tab second.
 */
package raldetec.argos.activity.ui.main;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import raldetec.argos.activity.ConsultaProdutoFragmentFornecedor;
import raldetec.argos.activity.ConsultaProdutoFragmentHistorico;

public class ConsultaProdutoHistoricoAdapter extends ArgosPagerAdapter {

	public ConsultaProdutoHistoricoAdapter(Context contexto, FragmentManager fm) {
		// Keep both arrays the same length, because getPageTitle reads the titles array at the
		// page position.
		super(contexto, fm, new String[] { "Por fornecedor", "Histórico" }, ConsultaProdutoFragmentFornecedor.class, ConsultaProdutoFragmentHistorico.class);
	}
}
