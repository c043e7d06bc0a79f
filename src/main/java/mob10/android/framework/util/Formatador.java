package mob10.android.framework.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Valores no formato brasileiro: ponto nos milhares e virgula nos decimais, sem "R$" nem "%".
 */
public class Formatador {

	/**
	 * Mantem as casas decimais que o valor traz, com no minimo duas: "1234.5" da "1.234,50" e
	 * "1234.567" da "1.234,567". Um texto que nao e numero lanca NumberFormatException.
	 */
	public static String formataValor(String valor) {
		BigDecimal numero = new BigDecimal(valor.trim());
		return formato(Math.max(2, numero.scale())).format(numero);
	}

	/**
	 * Duas casas decimais (1234.5 da "1.234,50"). NaN e infinito nao lancam excecao.
	 */
	public static String formataValor(double valor) {
		return formato(2).format(valor);
	}

	private static DecimalFormat formato(int casas) {
		DecimalFormatSymbols simbolos = new DecimalFormatSymbols(new Locale("pt", "BR"));
		simbolos.setDecimalSeparator(',');
		simbolos.setGroupingSeparator('.');
		DecimalFormat formato = new DecimalFormat("#,##0", simbolos);
		formato.setMinimumFractionDigits(casas);
		formato.setMaximumFractionDigits(casas);
		return formato;
	}
}
