/*
 * Feeds a spinner of client locations from SimpleAdapter rows holding city, aux and bairro text
 * fields. The closed view concatenates city, aux and bairro into the aux view and blanks the other
 * two, recording the last city and bairro it saw. Drop-down rows keep the separate fields, set the
 * city and aux views bold when bairro is empty, and get a minimum height.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import mob10.android.framework.util.DeviceUtil;

import raldetec.argos.R;

public class ClienteLocalSpinnerSimpleAdapter extends SimpleAdapter {

	/**
	 * Hold the city and bairro of the row most recently rendered by getView, null until it first
	 * runs, and are read back through the getters.
	 */
	private String cidade;
	private String bairro;

	public ClienteLocalSpinnerSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Drop-down rows are bound fresh by the inherited method, so the bairro text is still
		// present here to be tested.
		View view = super.getDropDownView(position, convertView, parent);
		String sBairro = ((TextView) view.findViewById(R.id.tvBairro_linhalocalcliente)).getText().toString();
		// Locations without a bairro are set bold and those with one use the normal typeface.
		if(sBairro != null && sBairro.length() > 0){
			((TextView) view.findViewById(R.id.tvCidade_linhalocalcliente)).setTypeface(Typeface.DEFAULT);
			((TextView) view.findViewById(R.id.tvAux_linhalocalcliente)).setTypeface(Typeface.DEFAULT);
		}else{
			((TextView) view.findViewById(R.id.tvCidade_linhalocalcliente)).setTypeface(Typeface.DEFAULT_BOLD);
			((TextView) view.findViewById(R.id.tvAux_linhalocalcliente)).setTypeface(Typeface.DEFAULT_BOLD);
		}

		// Altura da linha em telas muito pequenas não pode ser menor do que 40dp
		view.setMinimumHeight(DeviceUtil.dipToPixels(view.getContext(), 40.0F));

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = super.getView(position, convertView, parent);

		TextView tvCidade    = ((TextView) view.findViewById(R.id.tvCidade_linhalocalcliente));
		TextView tvRua       = ((TextView) view.findViewById(R.id.tvAux_linhalocalcliente));
		TextView tvBairro    = ((TextView) view.findViewById(R.id.tvBairro_linhalocalcliente));

		// Overwritten on every getView call, so the getters report only the latest rendered
		// position.
		cidade = tvCidade.getText().toString();
		bairro = tvBairro.getText().toString();

		// No separator is added, so city "A", aux " / " and bairro "B" become "A / B".
		tvRua.setText(cidade + tvRua.getText().toString() + bairro);

		// Cleared so that only the aux view shows the combined text.
		tvCidade.setText(null);
		tvBairro.setText(null);

		return view;
	}

	public String getCidade(){
		return this.cidade;
	}

	public String getBairro(){
		return this.bairro;
	}
}
