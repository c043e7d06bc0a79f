/*
 * Lists string options in a spinner whose dropdown rows get a minimum height of 40 dip. The value
 * passes through DeviceUtil.dipToPixels because setMinimumHeight takes pixels.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import mob10.android.framework.util.DeviceUtil;

public class RecebimentoCobrancaTipoSpinnerAdapter extends ArrayAdapter<String> {

	public RecebimentoCobrancaTipoSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
	    super(context, textViewResourceId, objects);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);

	    view.setMinimumHeight(DeviceUtil.dipToPixels(view.getContext(), 40.0F));
		
	    return view;
	}
}
