package raldetec.argos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import mob10.android.framework.util.DeviceUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;

/**
 * Este adapter define o layout das linhas da lista do Spinner 
 */
public class CobrancaSpinnerSimplesAdapter extends SimpleAdapter {

	/** Os itens de filtro que serão exibidos no Spinner */
	private static final String[] FILTRO_COBRANCA_DESCRICAO = { 
		"Nenhum filtro", 
		"Apenas n\u00e3o vencidos", 
		"Apenas vencidos", 
		"Vencem esta semana"  
	};
	
	/**
	 * @param context
	 * @param valores Valores que serão exibidos em cada item do Spinner
	 */
	public CobrancaSpinnerSimplesAdapter(Context context, String...valores) {
		// The keys "Filtro" and "Valor" must match those written in getItensFiltro.
		super(context, 
				getItensFiltro(valores),
				R.layout.linhafiltro_cobranca, 
				new String[]{ "Filtro", "Valor" }, 
				new int[]{ R.id.tvFiltro_linhafiltrocobranca, R.id.tvValor_linhafiltrocobranca });
	}

	/**
	 * One row per value, labeled by the description at the same index. More than four values
	 * overrun FILTRO_COBRANCA_DESCRICAO, and fewer give fewer rows.
	 */
	private static ArrayList<HashMap<String, String>> getItensFiltro(String... valores){

		ArrayList<HashMap<String, String>> listaFiltros = new ArrayList<HashMap<String,String>>();

		for(int i = 0; i < valores.length; i ++){

			HashMap<String, String> item = new HashMap<String, String>();
			item.put("Filtro", FILTRO_COBRANCA_DESCRICAO[i]);
			// Every value is shown with an "R$ " prefix, e.g. a value "10" shows as "R$ " plus
			// Formatador's rendering.
			item.put("Valor", "R$ " + Formatador.formataValor(valores[i]));

			listaFiltros.add(item);
		}

		return listaFiltros;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View linha = super.getDropDownView(position, convertView, parent);

		// Altura da linha em telas muito pequenas não pode ser menor do que 40dp
		linha.setMinimumHeight(DeviceUtil.dipToPixels(linha.getContext(), 40.0F));

		return linha;
	}

}
