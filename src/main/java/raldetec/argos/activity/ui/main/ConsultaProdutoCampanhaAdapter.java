/*
 * A product lookup pager with the supplier tab at position 0 and the campaigns tab at position 1,
 * so getCount gives two.
 */
package raldetec.argos.activity.ui.main;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import raldetec.argos.activity.ConsultaProdutoFragmentCampanha;
import raldetec.argos.activity.ConsultaProdutoFragmentFornecedor;

public class ConsultaProdutoCampanhaAdapter extends ArgosPagerAdapter {

	public ConsultaProdutoCampanhaAdapter(Context contexto, FragmentManager fm) {
		// Each title is paired with the class at the same index, and ArgosPagerAdapter creates
		// each page from that class's name.
		super(contexto, fm, new String[] { "Por fornecedor", "Campanhas" }, ConsultaProdutoFragmentFornecedor.class, ConsultaProdutoFragmentCampanha.class);
	}
}
