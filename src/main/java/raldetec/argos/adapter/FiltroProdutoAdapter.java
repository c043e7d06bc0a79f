/*
 * Shows product filter codes in a spinner's drop-down as their descriptions. Each row's code is
 * matched against FiltroProduto.FILTRO_PRODUTO entries 1 to 6 and replaced by the description at
 * the same index; any other code gets description 0. The background selector is chosen from the
 * original code, and the row gets a minimum height of 40dp. getView is inherited unchanged, so the
 * closed spinner shows the raw code.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import mob10.android.framework.util.DeviceUtil;

import raldetec.argos.util.FiltroProduto;

public class FiltroProdutoAdapter extends ArrayAdapter<String> {
	
	public FiltroProdutoAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		View view = super.getDropDownView(position, convertView, parent);
		TextView textView = (TextView)view;
		// Captured before setText replaces it, because the selector lookup below needs the code
		// and not the description.
		CharSequence item = textView.getText();
		
		if(FiltroProduto.FILTRO_PRODUTO[1].equals(item)){
			textView.setText(FiltroProduto.FILTRO_PRODUTO_DESCRICAO[1]);
			
		}else if(FiltroProduto.FILTRO_PRODUTO[2].equals(item)){
			textView.setText(FiltroProduto.FILTRO_PRODUTO_DESCRICAO[2]);
			
		}else if(FiltroProduto.FILTRO_PRODUTO[3].equals(item)){
			textView.setText(FiltroProduto.FILTRO_PRODUTO_DESCRICAO[3]);
			
		}else if(FiltroProduto.FILTRO_PRODUTO[4].equals(item)){
			textView.setText(FiltroProduto.FILTRO_PRODUTO_DESCRICAO[4]);
			
		}else if(FiltroProduto.FILTRO_PRODUTO[5].equals(item)){
			textView.setText(FiltroProduto.FILTRO_PRODUTO_DESCRICAO[5]);
			
		}else if(FiltroProduto.FILTRO_PRODUTO[6].equals(item)){
			textView.setText(FiltroProduto.FILTRO_PRODUTO_DESCRICAO[6]);
			
		}else {
			textView.setText(FiltroProduto.FILTRO_PRODUTO_DESCRICAO[0]);
		}
		
		// ""+item turns the captured CharSequence into a String for the lookup.
		view.setBackgroundResource(FiltroProduto.retornaSelectorFiltro(""+item));

		// Altura da linha em telas muito pequenas não pode ser menor do que 40dp
		view.setMinimumHeight(DeviceUtil.dipToPixels(view.getContext(), 40.0F));

		return view;
	}

}
