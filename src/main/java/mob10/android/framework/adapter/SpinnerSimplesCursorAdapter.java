/*
 * Cursor-backed spinner adapter that behaves like SimpleCursorAdapter except that every drop-down
 * row gets a minimum height of 40 dip, converted to pixels for the current screen density.
 */
package mob10.android.framework.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import mob10.android.framework.util.DeviceUtil;

public class SpinnerSimplesCursorAdapter extends SimpleCursorAdapter{

   
   public SpinnerSimplesCursorAdapter(Context context, int layout, Cursor c, String[] from,
                                            int[] to) {
      super(context, layout, c, from, to);
      
   }
   
   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View dropDownView = super.getDropDownView(position, convertView, parent);
      // Only the drop-down rows are raised; the closed spinner view keeps its normal height.
      dropDownView.setMinimumHeight(DeviceUtil.dipToPixels(dropDownView.getContext(), 40));
      return dropDownView;
   }
}
