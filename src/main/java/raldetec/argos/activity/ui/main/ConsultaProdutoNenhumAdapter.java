/*
 * A product lookup pager with only the supplier tab; it has neither the campaigns tab nor the
 * history tab.
 */
package raldetec.argos.activity.ui.main;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import raldetec.argos.activity.ConsultaProdutoFragmentFornecedor;

public class ConsultaProdutoNenhumAdapter extends ArgosPagerAdapter {

	public ConsultaProdutoNenhumAdapter(Context contexto, FragmentManager fm) {
		super(contexto, fm, new String[] { "Por fornecedor" }, ConsultaProdutoFragmentFornecedor.class);
	}
}
