/*
 * Formats each agenda row built by SimpleAdapter from its bound text fields. The value text is
 * reformatted with Formatador, and the row background comes from an "r,g,b" string held in a field
 * of the row. The value and its label turn red when the tvCortes count is positive. The ERP order
 * number and its label show only when that number is non-blank and not "0".
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import mob10.android.framework.util.Formatador;

import raldetec.argos.R;

public class AgendaSimpleAdapter extends SimpleAdapter {

	public AgendaSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The inherited getView inflates or recycles the row and binds the map values, so every
		// field read below already holds this position's text.
		View linha = super.getView(position, convertView, parent);

		TextView tvValor = (TextView) linha.findViewById(R.id.tvValor_linharoteiro);
		if(tvValor != null && tvValor.getText() != null){
			String sValor = tvValor.getText().toString();
			sValor = Formatador.formataValor(sValor);
			tvValor.setText(sValor);
		}

		String sCorSituacao = ((TextView) linha.findViewById(R.id.tvCorSituacao_linharoteiro)).getText().toString();
		// Stays 0, a fully transparent color int, when the text is empty or cannot be parsed, so
		// such rows get no visible background.
		Integer backgroundColor = 0;
		if(sCorSituacao != null && sCorSituacao.length() > 0){
			try{
				String[] vCores = sCorSituacao.split(",");
				// For example, "120,200,80" gives Color.rgb(120, 200, 80). Fewer than three parts
				// or a non-number throws, the catch swallows it and the background stays 0.
				backgroundColor = Color.rgb(Integer.valueOf(vCores[0]),Integer.valueOf(vCores[1]),Integer.valueOf(vCores[2]));
			}catch (Throwable e) { }
		}

		((TextView) linha.findViewById(R.id.tvValor_linharoteiro)).setTextColor(Color.BLACK);
		((TextView) linha.findViewById(R.id.tvLabelValor_linharoteiro)).setTextColor(Color.BLACK);

		// The value colors were reset to black just above so a recycled row that was red goes back
		// to black. Here they turn red only when the text parses to a count above zero, and
		// non-numeric text is ignored.
		String sCortes = ((TextView) linha.findViewById(R.id.tvCortes_linharoteiro)).getText().toString();
		if(sCortes != null && sCortes.length() > 0){
			try{
				int cortes = Integer.valueOf(sCortes);
				if(cortes > 0){
					((TextView) linha.findViewById(R.id.tvValor_linharoteiro)).setTextColor(Color.RED);
					((TextView) linha.findViewById(R.id.tvLabelValor_linharoteiro)).setTextColor(Color.RED);
				}
			}catch (Throwable e) { }
		}

		((TextView) linha.findViewById(R.id.tvNumeroPedidoERP_linharoteiro)).setVisibility(View.INVISIBLE);
		// Both views are hidden first so a recycled row does not keep a number shown for an
		// earlier position.
		linha.findViewById(R.id.tvLabelPedidoERP_linharoteiro).setVisibility(View.INVISIBLE);

		String sNumeroPedidoERP = ((TextView) linha.findViewById(R.id.tvNumeroPedidoERP_linharoteiro)).getText().toString();
		// Text such as " 0 " trims to "0" and stays hidden, while "1234" is shown.
		if(sNumeroPedidoERP != null && sNumeroPedidoERP.length() > 0 && !sNumeroPedidoERP.trim().equals("") && !sNumeroPedidoERP.trim().equals("0")){
			((TextView) linha.findViewById(R.id.tvNumeroPedidoERP_linharoteiro)).setVisibility(View.VISIBLE);
			linha.findViewById(R.id.tvLabelPedidoERP_linharoteiro).setVisibility(View.VISIBLE);
		}

		// The background is applied on every call, so recycled rows never keep an earlier row's
		// color.
		linha.setBackgroundColor(backgroundColor);

		return linha;
	}

}
