/*
 * Renders charge rows from SimpleAdapter data. The label color follows the sign of the delay text,
 * and one amount is formatted with "R$ ": the view with interest when
 * Parametros.Cobranca_EmbutirJurosTotalTitulo is set, otherwise the view without it. The received
 * amount, its label and a status image show only when the received text holds a non-zero digit.
 * That image is green or dark green depending on whether the pending flag is "0". Each amount
 * first passes through formataBigDecimal, which truncates it to the operation's decimal places
 * before Formatador formats it.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class CobrancaSimpleAdapter extends SimpleAdapter {

	public CobrancaSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View linha = super.getView(position, convertView, parent);

		ImageView ivSituacao = (ImageView)linha.findViewById(R.id.ivSituacaoCobranca_linhacobranca);
		TextView tvAtraso = (TextView)linha.findViewById(R.id.tvAtraso_linhacobranca);

		String atraso = tvAtraso.getText().toString();

		alterarCorAba(ivSituacao, atraso);

		// Only the chosen view is made visible here; the other keeps its inflated visibility.
		if(Parametros.Cobranca_EmbutirJurosTotalTitulo){
			// Juros embutidos no total do título: exibe o valor com juros
			TextView tvValorSemJuros = (TextView)linha.findViewById(R.id.tvValorComJuros_linhacobranca);
			// For example, with casasDecimaisOperacao() returning 2, "12.349" is cut to "12.34"
			// before formatting.
			tvValorSemJuros.setText("R$ " + Formatador.formataValor(formataBigDecimal(tvValorSemJuros.getText().toString())));
			tvValorSemJuros.setVisibility(View.VISIBLE);
		}
		else{
			// Valor sem juros
			TextView tvValorJuros = (TextView)linha.findViewById(R.id.tvValorSemJuros_linhacobranca);
			tvValorJuros.setText("R$ " + Formatador.formataValor(formataBigDecimal(tvValorJuros.getText().toString())));
			tvValorJuros.setVisibility(View.VISIBLE);
		}
		
		TextView tvValorRecebido = (TextView) linha.findViewById(R.id.tvValorRecebido_linhacobranca);
		// Stripping commas, dots and zeros leaves text only when some digit is non-zero, so "0,00"
		// hides the block and "0.50" shows it.
		if(tvValorRecebido != null && tvValorRecebido.getText() != null && tvValorRecebido.getText().length() > 0 
				&& !tvValorRecebido.getText().toString().replace(",", "").replace(".", "").replace("0", "").equals("")){

			tvValorRecebido.setText("R$ " + Formatador.formataValor(formataBigDecimal(tvValorRecebido.getText().toString())));
			
			TextView tvRecebimentoPendente = ((TextView) linha.findViewById(R.id.tvRecebimentoPendente_linhacobranca));
			ImageView ivSituacaoRecebimento = ((ImageView) linha.findViewById(R.id.ivSituacaoRecebimento_linhacobranca));

			// A pending flag of exactly "0" gives the light green label and any other text the
			// dark green one.
			if(tvRecebimentoPendente.getText().toString().equals("0")){
				ivSituacaoRecebimento.setBackgroundResource(R.drawable.label_green_inferior);
			}else{
				ivSituacaoRecebimento.setBackgroundResource(R.drawable.label_dark_green_inferior);
			}

			tvValorRecebido.setVisibility(View.VISIBLE);
			linha.findViewById(R.id.tvLabelValorRecebido_linhacobranca).setVisibility(View.VISIBLE);
			ivSituacaoRecebimento.setVisibility(View.VISIBLE);

		}else{

			tvValorRecebido.setVisibility(View.INVISIBLE);
			linha.findViewById(R.id.tvLabelValorRecebido_linhacobranca).setVisibility(View.INVISIBLE);
			linha.findViewById(R.id.ivSituacaoRecebimento_linhacobranca).setVisibility(View.INVISIBLE);

		}

		return linha;
	}

	private void alterarCorAba(ImageView ivSituacao, String atraso){

		// The delay text must parse as a number. For example, "3" gives red, "-2" blue and "0"
		// black.
		double dAtraso = Double.valueOf(atraso);
		if(dAtraso > 0){ // título em atraso
			ivSituacao.setBackgroundResource(R.drawable.label_red);
		}else if(dAtraso < 0){ //título a vencer
			ivSituacao.setBackgroundResource(R.drawable.label_blue);
		}else{ // título a vencer hoje!
			ivSituacao.setBackgroundResource(R.drawable.label_black);
		}
	}
	
	/** Este método retorna o valor do campo formatado  */
	private static String formataBigDecimal(String valor){
		// The text must be a plain decimal with a dot separator. ROUND_DOWN truncates toward zero,
		// so "-1.239" at scale 2 becomes "-1.23".
		BigDecimal b = new BigDecimal(valor);
		b = b.setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
		return b.toString();
	}

}
