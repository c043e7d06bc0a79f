package raldetec.argos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.icu.text.DecimalFormatSymbols;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raldetec.argos.R;
import raldetec.argos.util.Parametros;

/**
 * Campaign item rows with an editable quantity. Typed quantities live in hashQuantidades keyed by
 * list position, so they outlive the recycled EditText.
 */
public class CampanhaItemSimpleAdapter extends SimpleAdapter {

	/**
	 * Static, so every instance shares one map, and each constructor replaces it for all of them.
	 */
	public static HashMap<Integer, String> hashQuantidades;
	
	/** EditText do campo Quantidade no layout da linha e o seu TextWatcher */
	static class ViewHolder {
		public EditText editText;
		public TextWatcher textWatcher;
	}

	public CampanhaItemSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, HashMap<Integer, String> hashQuantidades) {
		super(context, data, resource, from, to);
		CampanhaItemSimpleAdapter.hashQuantidades = hashQuantidades;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		
		View linha = convertView;

		// SimpleAdapter binds this position's data to the row. Only a newly inflated row gets a
		// holder as its tag; a recycled row already carries one, and its old watcher is removed
		// first, so the binding does not write into the position the row showed before.
		if (convertView == null) {

			linha = super.getView(position, convertView, parent);

			viewHolder = new ViewHolder();

			viewHolder.editText = (EditText) linha.findViewById(R.id.etQuantidade_linhacampanhaitem);

			linha.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) linha.getTag();
			viewHolder.editText.removeTextChangedListener(viewHolder.textWatcher);
			super.getView(position, convertView, parent);
		}

		TextView tvCorDestaque = ((TextView) linha.findViewById(R.id.tvCorDestaque_linhacampanhaitem));
		// Color text is read as "r,g,b", e.g. "255,0,0". Empty text sets transparent explicitly to
		// clear a recycled row's color.
		if(tvCorDestaque.getText().length() > 0){
			String[] vCores = tvCorDestaque.getText().toString().split(",");
			linha.setBackgroundColor(Color.rgb(Integer.valueOf(vCores[0]), Integer.valueOf(vCores[1]), Integer.valueOf(vCores[2])));
		}else{
			linha.setBackgroundColor(Color.TRANSPARENT);
		}

		// Remove o listener temporariamente
		viewHolder = (ViewHolder) linha.getTag();
		// The old watcher still holds the position this view was last bound to. Removing it keeps
		// the setText below from writing this position's stored quantity into that other entry.
		viewHolder.editText.removeTextChangedListener(viewHolder.textWatcher);

		String itemCodigo    = ((TextView) linha.findViewById(R.id.tvCodigoProduto_linhacampanhaitem)).getText().toString();
		String itemMatrizCod = ((TextView) linha.findViewById(R.id.tvCodigoProdutoPrincipal_linhacampanhaitem)).getText().toString();

		// The linked-product icon shows only when the item code differs from its main product
		// code.
		if(itemCodigo.equals(itemMatrizCod)){ 
			linha.findViewById(R.id.ivProdutoVinculado_linhacampanhaitem).setVisibility(View.INVISIBLE);
		}else{ 
			linha.findViewById(R.id.ivProdutoVinculado_linhacampanhaitem).setVisibility(View.VISIBLE);
		}

		// Cria um novo TextWatcher
		viewHolder.textWatcher = new TextWatcher() {

			// Stores the whole current text on every change, keyed by the position captured for
			// this bind; clearing the field stores "".
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Este método deve atualizar o valor no hash de quantidades
				hashQuantidades.put(position, s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		};

		// Atribui o listener novamente
		viewHolder.editText.addTextChangedListener(viewHolder.textWatcher);

		// The decimal separator is accepted only when fractional quantities are enabled, and it is
		// taken from the default locale, e.g. "," gives "0123456789,". A position with no stored
		// quantity gets null from the map, which shows an empty field.
		String decimal = "";
		if (Parametros.Pedido_PermitirQuantidadeFracionada) {
			DecimalFormatSymbols decimalFormat = DecimalFormatSymbols.getInstance();
			decimal = decimal + decimalFormat.getDecimalSeparator();
		}
		viewHolder.editText.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimal));

		// Atualiza o EditText que exibe a quantidade
		viewHolder.editText.setText(hashQuantidades.get(position));

		return linha;
	}
}
