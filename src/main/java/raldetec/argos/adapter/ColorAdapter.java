/*
 * Gives list rows alternating translucent red and blue backgrounds by position parity, on top of
 * normal SimpleAdapter binding.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class ColorAdapter extends SimpleAdapter {
	
    // these are the colors you want your table to toggle between
    private int[] colors = new int[] { 0x30FF0000, 0x300000FF };
    
	public ColorAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        View view = super.getView(position, convertView, parent);
        // Even positions get 0x30FF0000 and odd ones 0x300000FF. It is set on every call, so
        // recycled rows take the right color.
        int colorPos = position % colors.length;
        view.setBackgroundColor(colors[colorPos]);
        
        return view;
    }
}
