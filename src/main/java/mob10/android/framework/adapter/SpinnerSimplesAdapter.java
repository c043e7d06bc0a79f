package mob10.android.framework.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import mob10.android.framework.util.DeviceUtil;

/**
 * Adaptador para spinner baseado em um mapa no formato lista de ({@link
 * java.util.Map}). Ao contrario do adaptador padrao do android, este tem um
 * tamanho de item minimo de 40dip.<br>
 * Acesse a documentacao de {@link SimpleAdapter} para mais detalhes.
 */
public class SpinnerSimplesAdapter extends SimpleAdapter{

   /**
    * The list of maps, the keys in from and the view ids in to are passed to SimpleAdapter
    * unchanged.
    */
   public SpinnerSimplesAdapter(Context context, List<? extends Map<String, ?>> data,
                              int resource, String[] from, int[] to) {
      super(context, data, resource, from, to);
   }
   
   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent) {
      // This is the same rule as the array adapter: every drop-down row, whether new or recycled,
      // is forced to at least 40dip tall.
      View dropDownView = super.getDropDownView(position, convertView, parent);
      dropDownView.setMinimumHeight(DeviceUtil.dipToPixels(dropDownView.getContext(), 40));
      return dropDownView;
   }
}
