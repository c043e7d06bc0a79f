package mob10.android.framework.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import mob10.android.framework.util.DeviceUtil;

/**
 * Adaptador para spinner baseado em um array de String do java. Ao contrario do
 * adaptador padrao do android, este tem um tamanho de item minimo de 40dip.
 * <br>Acesse a documentacao de {@link ArrayAdapter} para mais detalhes.
 */
public class SpinnerArrayAdapter extends ArrayAdapter<String>{

   
   public SpinnerArrayAdapter(Context context, int textViewResourceId, String[] objects) {
      super(context, textViewResourceId, objects);
   }
   
   public SpinnerArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
      super(context, textViewResourceId, objects);
   }
   
   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent) {
      // Only the drop-down rows get the minimum height; the closed spinner view built by getView
      // keeps the default size.
      View dropDownView = super.getDropDownView(position, convertView, parent);
      // The 40dip is converted to pixels for this screen density, so a row with short text still
      // stays at least that tall.
      dropDownView.setMinimumHeight(DeviceUtil.dipToPixels(dropDownView.getContext(), 40));
      return dropDownView;
   }

   
}
