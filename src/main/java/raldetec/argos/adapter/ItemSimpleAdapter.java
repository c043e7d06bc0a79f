/*
 * Binds order-item rows through SimpleAdapter and colours each row by checking whether table price
 * times quantity matches the stored total. Quantity, table price and total are read back from the
 * bound text views, converted to BigDecimal at Util.casasDecimaisOperacao() places and compared.
 * When Pedido.permiteCalcularPrecoCusto is set, a cost cell is also coloured from an "R,G,B"
 * string; otherwise that cell is hidden.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import raldetec.argos.R;
import raldetec.argos.activity.Pedido;
import raldetec.argos.util.Util;

public class ItemSimpleAdapter extends SimpleAdapter {

	public ItemSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		TextView tvQuantidade = (TextView) view.findViewById(R.id.tvQuantidade_linhaitem);
		String aux = tvQuantidade.getText().toString();

		// Text longer than six characters goes through Util.separarCasasDecimais first. Commas
		// then become dots so BigDecimal can parse a comma decimal, e.g. "2,50" becomes 2.50.
		aux = aux.length() > 6 ? Util.separarCasasDecimais(aux) : aux;

		BigDecimal quantidade = bigDecimal(aux.replace(",", "."));

		TextView tvTabela = (TextView) view.findViewById(R.id.tvTabelaEscondido_linhaitem);
		aux = tvTabela.getText().toString();
		aux = aux.length() > 6 ? Util.separarCasasDecimais(aux) : aux;
		BigDecimal tabela = bigDecimal(aux.replace(",", "."));

		TextView tvTotal = (TextView) view.findViewById(R.id.tvTotalEscondido_linhaitem);
		aux = tvTotal.getText().toString();
		aux = aux.length() > 6 ? Util.separarCasasDecimais(aux) : aux;
		BigDecimal total = bigDecimal(aux.replace(",", "."));

		BigDecimal bTotal = tabela == null || quantidade == null ? null : tabela.multiply(quantidade).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);

		// A missing value counts as a match. If casasDecimaisOperacao() returns 2, then 2.50 × 3 =
		// 7.50 against a total of 7.00 gives a positive result and the red selector, while a total
		// of 8.00 gives blue.
		int comparacao = bTotal == null || total == null ? 0 : bTotal.compareTo(total);

		if (comparacao == 0)
			view.setBackgroundResource(R.drawable.selector_cor_preta);
		else if (comparacao > 0)
			view.setBackgroundResource(R.drawable.selector_cor_vermelha);
		else if (comparacao < 0)
			view.setBackgroundResource(R.drawable.selector_cor_azul);


		TextView porcentagemCusto = (TextView) view.findViewById(R.id.tvScoreCusto_linhaitem);

		if (Pedido.permiteCalcularPrecoCusto) {
			TextView corCusto = (TextView) view.findViewById(R.id.tvCorCusto_linhaitem);
			String cor = corCusto.getText().toString();

			StateListDrawable states = new StateListDrawable();

			// Any parse failure, such as fewer than three parts or non-numeric text, falls back to
			// a black background and leaves the text colour as it was.
			try {
				String[] cores = cor.split(",");
				int red = Integer.valueOf(cores[0]);
				int green = Integer.valueOf(cores[1]);
				int blue = Integer.valueOf(cores[2]);
				int corInt = Color.rgb(red, green, blue);

				states.addState(new int[] {}, new ColorDrawable(corInt));

				// Pure black (0,0,0) gets white text so the score stays readable.
				if (corInt == Color.BLACK) {
					porcentagemCusto.setTextColor(Color.WHITE);
				} else {
					porcentagemCusto.setTextColor(Color.BLACK);
				}
			} catch (Throwable t) {
				states.addState(new int[] {}, new ColorDrawable(Color.BLACK));
			}

			porcentagemCusto.setBackgroundDrawable(states);
		} else {
			porcentagemCusto.setVisibility(View.INVISIBLE);
		}

		return view;

	}

	/**
	 * Null or empty input gives null, which getView treats as a match. Other non-numeric text
	 * throws NumberFormatException from the constructor.
	 */
	private static BigDecimal bigDecimal(String valor) {
		if (valor != null && valor.length() > 0) {
			return new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
		}

		return null;
	}

}
