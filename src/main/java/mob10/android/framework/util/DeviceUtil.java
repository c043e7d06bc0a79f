package mob10.android.framework.util;

import android.content.Context;

/**
 * Medidas da tela do aparelho.
 */
public class DeviceUtil {

	/**
	 * dp convertido em pixels pela densidade da tela, arredondado: 40dp na densidade 2.0 dao 80.
	 */
	public static int dipToPixels(Context context, float dip) {
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Largura da tela em pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
