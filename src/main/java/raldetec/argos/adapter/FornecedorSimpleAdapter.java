/*
 * Binds supplier rows through SimpleAdapter and adds a tappable star that cycles each row's
 * favorite level from 0 to 3. The level is read from a text view filled from the row's map and
 * shown as one of four star drawables. On a tap it is written back to that same map and to
 * RepositorioFornecedor, keyed by the row's code text view.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioFornecedor;

public class FornecedorSimpleAdapter extends SimpleAdapter {

	/**
	 * Same list the superclass binds from, cast so a tap can write the new level into that row's
	 * map.
	 */
	List<HashMap<String, String>> adapter = null;

	public FornecedorSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		adapter = (List<HashMap<String, String>>) data;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImageView ibFavorito = (ImageView) view.findViewById(R.id.ibFavorito_linhafornecedorproduto);
		TextView tvFavorito = (TextView) view.findViewById(R.id.tvFavorito_linhafornecedorproduto);

		ibFavorito.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tvCodigo = (TextView) view.findViewById(R.id.tvCodigo_linhafornecedorproduto);
				TextView tvFavorito = (TextView) view.findViewById(R.id.tvFavorito_linhafornecedorproduto);

				int favorito = retornaCodigoFavorito(tvFavorito);

				favorito++;

				// Wraps past 3, so a row at 3 goes back to 0 on the next tap.
				if (favorito > 3)
					favorito = 0;

				tvFavorito.setText(favorito + "");

				// Without this, SimpleAdapter would rebind the old value when the row is redrawn
				// after scrolling.
				adapter.get(position).put(RepositorioFornecedor.COL_Favorito, "" + favorito);

				alteraCorEstrela((ImageView) v, favorito);

				RepositorioFornecedor.instance().atualizarFornecedorFavorito(tvCodigo.getText().toString(), favorito);
			}

		});

		alteraCorEstrela(ibFavorito, retornaCodigoFavorito(tvFavorito));

		return view;
	}

	private int retornaCodigoFavorito(TextView tvFavorito) {
		int favorito = 0;

		// Blank or missing text counts as 0; non-numeric text throws NumberFormatException.
		if (tvFavorito != null && tvFavorito.getText() != null && tvFavorito.getText().toString().length() > 0)
			favorito = Integer.valueOf(tvFavorito.getText().toString());

		return favorito;
	}

	private void alteraCorEstrela(ImageView ibFavorito, int cod) {
		if (cod == 1)
			ibFavorito.setBackgroundResource(R.drawable.favorito_bronze);
		else if (cod == 2)
			ibFavorito.setBackgroundResource(R.drawable.favorito_prata);
		else if (cod == 3)
			ibFavorito.setBackgroundResource(R.drawable.favorito_ouro);
		else
			ibFavorito.setBackgroundResource(R.drawable.favorito_desmarcado);

		// Keeps the star button from taking focus away from the list row itself.
		ibFavorito.setFocusable(false);
	}

}
