/*
 * Colors each drop-down row of an order status filter from an "r,g,b" string bound into a field of
 * that row. A new StateListDrawable is built on every call: pressed, focused and selected states
 * are transparent, and the default state uses the parsed color. White is the fallback when the
 * text is empty or cannot be parsed. The row also gets a minimum height of 40dp.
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

import java.util.List;
import java.util.Map;

import mob10.android.framework.util.DeviceUtil;

import raldetec.argos.R;

public class FiltroStatusPedidoAdapter extends SimpleAdapter {

	public FiltroStatusPedidoAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View linha = super.getDropDownView(position, convertView, parent);
		
		String sCor = ((TextView) linha.findViewById(R.id.tvCor_linhafiltrostatuspedido)).getText().toString();
		
		StateListDrawable stateListDrawable = new StateListDrawable();
		
		// StateListDrawable uses the first state set that matches, and an empty set matches
		// everything. The specific states must therefore be added before the default color, or
		// they would never apply.
		stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.TRANSPARENT));
		stateListDrawable.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(Color.TRANSPARENT));
		stateListDrawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(Color.TRANSPARENT));
		
		if(sCor != null && sCor.length() > 0){
			try{
				String[] vCores = sCor.split(",");
				stateListDrawable.addState(new int[] {}, new ColorDrawable(Color.rgb(Integer.valueOf(vCores[0]),Integer.valueOf(vCores[1]),Integer.valueOf(vCores[2]))));
			}catch (Throwable e) { 
				stateListDrawable.addState(new int[] {}, new ColorDrawable(Color.WHITE));
			}
		}else{
			stateListDrawable.addState(new int[] {}, new ColorDrawable(Color.WHITE));
		}
		
		linha.setBackgroundDrawable(stateListDrawable);
		
		// Altura da linha em telas muito pequenas não pode ser menor do que 40dp
		linha.setMinimumHeight(DeviceUtil.dipToPixels(linha.getContext(), 40.0F));
		
		return linha;
	}
}
