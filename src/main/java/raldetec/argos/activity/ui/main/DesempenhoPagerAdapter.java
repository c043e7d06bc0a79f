/*
 * A two-tab performance pager: a summary page of cards comes first, then a list page grouped by
 * group.
 */
package raldetec.argos.activity.ui.main;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import raldetec.argos.activity.DesempenhoFragmentCards;
import raldetec.argos.activity.DesempenhoFragmentLista;

public class DesempenhoPagerAdapter extends ArgosPagerAdapter {

	public DesempenhoPagerAdapter(Context contexto, FragmentManager fm) {
		// The titles must match the fragment classes in both order and count.
		super(contexto, fm, new String[] { "Resumo", "Por grupo" }, DesempenhoFragmentCards.class, DesempenhoFragmentLista.class);
	}
}
