package raldetec.argos.activity.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Base dos adaptadores das telas com abas: uma página por classe de fragment, na ordem dada, e o título da aba de mesma posição.
 */
public class ArgosPagerAdapter extends FragmentPagerAdapter {

	private final Context contexto;
	private final String[] titulos;
	private final Class<?>[] paginas;

	protected ArgosPagerAdapter(Context contexto, FragmentManager fm, String[] titulos, Class<?>... paginas) {
		super(fm);
		this.contexto = contexto;
		this.titulos = titulos;
		this.paginas = paginas;
	}

	@Override
	public Fragment getItem(int posicao) {
		return Fragment.instantiate(contexto, paginas[posicao].getName());
	}

	@Override
	public CharSequence getPageTitle(int posicao) {
		return titulos[posicao];
	}

	@Override
	public int getCount() {
		return paginas.length;
	}
}
