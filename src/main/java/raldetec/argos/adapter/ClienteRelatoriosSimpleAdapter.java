/*
 * Marks each client report row's hierarchy level by showing zero, one or two arrow images
 * according to the level text bound by SimpleAdapter.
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

public class ClienteRelatoriosSimpleAdapter extends SimpleAdapter {

	public ClienteRelatoriosSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View linha = super.getView(position, convertView, parent);

		String nivelHierarquiaCliente = ((TextView) linha.findViewById(R.id.tvNivel_linharelatoriocliente)).getText().toString();
		// With an empty level text, the arrow visibility is left as inflated or recycled.
		if(nivelHierarquiaCliente != null && nivelHierarquiaCliente.length() > 0){

			ImageView ivSetinha1 = (ImageView)linha.findViewById(R.id.ivSetinha1_linharelatoriocliente);
			ImageView ivSetinha2 = (ImageView)linha.findViewById(R.id.ivSetinha2_linharelatoriocliente);

			// The level text must be a whole number. Level 3 shows both arrows, level 2 shows only
			// the first, and any other value (1, 0 or 7) hides both.
			int nivel = Integer.valueOf(nivelHierarquiaCliente);
			if(nivel == 3){
				ivSetinha1.setVisibility(View.VISIBLE);
				ivSetinha2.setVisibility(View.VISIBLE);
			}else if(nivel == 2){
				ivSetinha1.setVisibility(View.VISIBLE);
				ivSetinha2.setVisibility(View.INVISIBLE);
			}else{
				ivSetinha1.setVisibility(View.INVISIBLE);
				ivSetinha2.setVisibility(View.INVISIBLE);
			}

		}

		return linha;
	}
}
