/*
 * Draws collection receipt rows and picks the status label by whether a send date was bound:
 * non-empty date text gives the green label, empty text the dark green one.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import raldetec.argos.R;

public class RecebimentoCobrancaSimpleAdapter extends SimpleAdapter {

	public RecebimentoCobrancaSimpleAdapter(Context context, List<? extends Map<String,?>> data, int resource, String[] from, int[] to){
	      super(context, data, resource, from, to);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View linha = super.getView(position, convertView, parent);
		
		TextView enviado = (TextView)linha.findViewById(R.id.tvDataEnvio_linhacobrancarecebimento);
		ImageView ivSituacao = (ImageView)linha.findViewById(R.id.ivSituacaoRecebimento_linhacobrancarecebimento);
		
		// Only the length is checked, not the content, so any non-empty text, even a single space,
		// counts as sent.
		if(enviado.getText().length() > 0){
			ivSituacao.setBackgroundResource(R.drawable.label_green_inferior);
		}
		else{
			ivSituacao.setBackgroundResource(R.drawable.label_dark_green_inferior);
		}
		
		return linha;		
	}
}
