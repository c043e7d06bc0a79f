/*
 * Shows sales-target progress per subgroup for a group chosen in a spinner. onCreateView loads the
 * groups from RepositorioVendedor into the spinner and registers a listener. The list is filled
 * only through that listener, which calls preencherInformacoesVendedor with the selected code, so
 * it stays empty until the spinner reports a selection. That method reads the subgroups of the
 * group, formats the financial target and result, and derives the percentage achieved. It then
 * builds a new SubgrupoAdapter and sets it on the ListView, replacing any earlier list.
 */
package raldetec.argos.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import mob10.android.framework.adapter.SpinnerSimplesAdapter;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.SubgrupoAdapter;
import raldetec.argos.bd.RepositorioVendedor;
import raldetec.argos.util.Util;

public class DesempenhoFragmentLista extends ArgosFragment {

	private View rootView;
	private Spinner sGrupo;
	
	private ListView lvRegistrosDesempenho;
	private SimpleAdapter saLinhaRegistroDesempenho;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rootView = inflater.inflate(R.layout.fragment_desempenho_lista, container, false);
		
		setHasOptionsMenu(false);

		lvRegistrosDesempenho = (ListView) rootView.findViewById(R.id.lvRegistrosDesempenho_desempenho);
		sGrupo = (Spinner) rootView.findViewById(R.id.sGrupo_desempenho);

		// CARREGA GRUPOS
		Cursor cursorGrupos = RepositorioVendedor.instance().listarGruposVendedorMetas();
		ArrayList<HashMap<String, String>> gruposVendedorMetas = new ArrayList<HashMap<String, String>>();
		
		String codigoGrupo = null;
		if (cursorGrupos != null) {
			while (cursorGrupos.moveToNext()) {
				if (codigoGrupo == null) codigoGrupo = cursorGrupos.getString(0);

				HashMap<String, String> mapa = new HashMap<String, String>();
				mapa.put("Codigo", cursorGrupos.getString(0));
				// The "GRUPO " prefix affects only the shown label; the code key keeps the raw
				// value passed on selection.
				mapa.put("Descricao", "GRUPO " + cursorGrupos.getString(1));

				gruposVendedorMetas.add(mapa);
			}
			cursorGrupos.close();
		}

		final SpinnerSimplesAdapter scaGrupo = new SpinnerSimplesAdapter(
				getActivity(),
				gruposVendedorMetas,
				R.layout.linha_filtro_grupo,
				new String[] {"Codigo", "Descricao"},
				new int[] {R.id.tvCodigo_linhafiltrogrupo, R.id.tvDescricao_linhafiltrogrupo}
		);

		sGrupo.setAdapter(scaGrupo);
		sGrupo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The group code is read from the selected row's TextView, bound from the "Codigo"
				// key.
				TextView tvGrupo = (TextView) view.findViewById(R.id.tvCodigo_linhafiltrogrupo);
				String codigo = tvGrupo.getText().toString();
				preencherInformacoesVendedor(codigo);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Each call queries afresh and installs a new adapter, so the list always reflects only the
	 * last group passed in.
	 */
	public void preencherInformacoesVendedor(String codigoGrupo) {	
		
		
		Cursor cursorSubgrupos = RepositorioVendedor.instance().listarSubgruposVendedorMetas(codigoGrupo);
		ArrayList<HashMap<String, String>> subgrupos = new ArrayList<HashMap<String, String>>();
		if(cursorSubgrupos != null){
			while(cursorSubgrupos.moveToNext()){
				
				HashMap<String, String> mapa = new HashMap<String, String>();
				mapa.put("codigoSubGrupo", cursorSubgrupos.getString(0));
				mapa.put("descricaoSubGrupo", cursorSubgrupos.getString(1));
				
				String metaFinanceira = cursorSubgrupos.getString(2);
				
				// A null or empty target becomes an empty string, so the row shows a blank instead
				// of a formatted zero.
				if (metaFinanceira != null && metaFinanceira.length() > 0)
					mapa.put("metaFinanceira", Formatador.formataValor(metaFinanceira));
				else
					mapa.put("metaFinanceira", "");
				
				String realizadoFinanceiro = cursorSubgrupos.getString(4);
				
				if (realizadoFinanceiro != null && realizadoFinanceiro.length() > 0)
					mapa.put("realizadoFinanceiro", Formatador.formataValor(realizadoFinanceiro));
				else
					mapa.put("realizadoFinanceiro", "");
				
				// Percentage is realizado * 100 / meta, each operand truncated to
				// casasDecimaisOperacao() places; with 2 places, 750.5 and 1000 give 75050.00 /
				// 1000.00 = 75.05. A null or empty value or a zero target throws, and the catch
				// leaves the field empty.
				try {			
					BigDecimal porcentagem = new BigDecimal(realizadoFinanceiro).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN)
								.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN)
								.divide(new BigDecimal(metaFinanceira).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN), 
										Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
					
					mapa.put("realizadoPorcentagem", " (" + Formatador.formataValor(porcentagem.toString()) + "%)");
				
				} catch (Exception e) {
					mapa.put("realizadoPorcentagem", "");
				}
				
				// Coverage target and result (columns 3 and 5) and column 6 are placed
				// unformatted, as the cursor returns them.
				mapa.put("metaPositivacao", cursorSubgrupos.getString(3));

				mapa.put("realizadoPositivacao", cursorSubgrupos.getString(5));
				mapa.put("extra", cursorSubgrupos.getString(6));
				
				subgrupos.add(mapa);
			}
			cursorSubgrupos.close();
		}
		
			// Keys and view ids pair up by position, so the eight values fill the eight TextViews
			// of each row in this order.
			SubgrupoAdapter scaSubgrupo = new SubgrupoAdapter(
					getActivity(),
					subgrupos,
					R.layout.linhadesempenho,
					new String[] {"codigoSubGrupo", "descricaoSubGrupo", "metaFinanceira", 
							      "realizadoFinanceiro", "realizadoPorcentagem", 
							      "metaPositivacao", "realizadoPositivacao", "extra"},
					new int[] {R.id.tvCodigoSubGrupo_linhavendedorsubgrupo, R.id.tvDescricaoSubGrupo_linhavendedorsubgrupo,
							   R.id.tvMetaFinanceira_linhavendedorsubgrupo, R.id.tvRealizadoFinanceiro_linhavendedorsubgrupo,
							   R.id.tvRealizadoPorcentagem_linhavendedorsubgrupo, R.id.tvMetaPositivacao_linhavendedorsubgrupo,
							   R.id.tvRealizadoPositivacao_linhavendedorsubgrupo, R.id.tvExtra_linhavendedorsubgrupo}
					);

			lvRegistrosDesempenho.setAdapter(scaSubgrupo);
			
	}
}
