/*
 * A product lookup pager with all three tabs in this order: supplier, campaigns and history.
 */
package raldetec.argos.activity.ui.main;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import raldetec.argos.activity.ConsultaProdutoFragmentCampanha;
import raldetec.argos.activity.ConsultaProdutoFragmentFornecedor;
import raldetec.argos.activity.ConsultaProdutoFragmentHistorico;

public class ConsultaProdutoTodosAdapter extends ArgosPagerAdapter {

	public ConsultaProdutoTodosAdapter(Context contexto, FragmentManager fm) {
		// Positions 0, 1 and 2 select both the title and the fragment class, so a new tab needs an
		// entry in each list.
		super(contexto, fm, new String[] { "Por fornecedor", "Campanhas", "Histórico" }, ConsultaProdutoFragmentFornecedor.class, ConsultaProdutoFragmentCampanha.class, ConsultaProdutoFragmentHistorico.class);
	}
}
