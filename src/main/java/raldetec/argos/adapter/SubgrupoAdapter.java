/*
 * Draws subgroup rows and shows the extra-flag icon only when the bound extra text equals "s", in
 * either case.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import raldetec.argos.R;

public class SubgrupoAdapter extends SimpleAdapter {

	public SubgrupoAdapter(Context context, List<? extends Map<String,?>> data, int resource, String[] from, int[] to){
	      super(context, data, resource, from, to);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View linha = super.getView(position, convertView, parent);
		
		TextView tvExtra = ((TextView)linha.findViewById(R.id.tvExtra_linhavendedorsubgrupo));
		
		// Any other value, empty text or a missing text view hides the icon; INVISIBLE keeps its
		// space, so the row layout stays the same.
		if (tvExtra != null && tvExtra.getText() != null && tvExtra.getText().toString() != null && tvExtra.getText().toString().equalsIgnoreCase("s")){
			linha.findViewById(R.id.ivExtra_linhavendedorsubgrupo).setVisibility(View.VISIBLE);
		}
		else{
			linha.findViewById(R.id.ivExtra_linhavendedorsubgrupo).setVisibility(View.INVISIBLE);
		}
		
		return linha;
	}
}
