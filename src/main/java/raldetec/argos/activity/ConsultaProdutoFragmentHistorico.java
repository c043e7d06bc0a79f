/*
 * Builds a product history list and a supplier spinner that filters it, both read from a
 * RepositorioProduto query run while a second database file is attached. onCreateView calls
 * preencherListaHistorico(true), and only that first pass also collects the distinct suppliers
 * from columns 6 and 7 and passes them to preencherFornecedoresHistorico to fill the spinner.
 * Picking a supplier stores its code in fornecedorHistorico and reloads only the list. Tapping a
 * row looks the product up in the host activity's price table and passes its fields to
 * ConsultaProdutoActivity.abrirProximaTela.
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import mob10.android.framework.adapter.SpinnerSimplesAdapter;
import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

import raldetec.argos.R;
import raldetec.argos.adapter.ProdutoSimpleAdapter;
import raldetec.argos.bd.RepositorioProduto;
import raldetec.argos.util.Util;

public class ConsultaProdutoFragmentHistorico extends ArgosFragment {

	private View rootView;
	private Spinner sFornecedorHistorico;
	private ListView lvHistoricoProdutos;
	private ProdutoSimpleAdapter scaProdutos;

	/**
	 * Filter handed to listarHistoricoProdutos; it starts empty, the same code the prepended
	 * spinner entry carries, and is replaced by the code of each supplier the user picks.
	 */
	private String fornecedorHistorico = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_consulta_produto_historico, container, false);

		sFornecedorHistorico = (Spinner) rootView.findViewById(R.id.sFornecedorHistorico_consultaproduto);
		lvHistoricoProdutos = (ListView) rootView.findViewById(R.id.lvHistoricoProdutos_consultaproduto);

		setHasOptionsMenu(false);

		preencherListaHistorico(true);
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private void preencherFornecedoresHistorico(ArrayList<HashMap<String, String>> fornecedores) {
		// Orders suppliers by the name key; a null name sorts before any other, two nulls compare
		// equal, so compareTo is never called on null.
		Collections.sort(fornecedores, new Comparator<HashMap<String,String>>(){
		    public int compare(HashMap<String, String> s1, HashMap<String, String> s2) {
		    	String str1 = s1.get("2131297126");
		    	String str2 = s2.get("2131297126");
		    	if (str1 == null)
		    		return str2 == null ? 0 : -1;
		    	if (str2 == null)
		    		return 1;
		        return str1.compareTo(str2);
		    }});
		
		// Added after sorting so this entry always stays at position 0, above the sorted
		// suppliers.
		HashMap<String, String> todosFornecedores = new HashMap<String, String>();
		todosFornecedores.put("2131296885", "");
		todosFornecedores.put("2131297126", "Todos os fornecedores");
		fornecedores.add(0, todosFornecedores);

		SpinnerSimplesAdapter scaFornecedor = new SpinnerSimplesAdapter(
			getActivity(),
			fornecedores,
	        R.layout.linhaprodutohistorico_fornecedor,
	        new String[] {"2131296885", "2131297126"},
	        new int[] {R.id.tvCodigo_linhaprodutohistorico_fornecedor, R.id.tvNome_linhaprodutohistorico_fornecedor}
		);

		sFornecedorHistorico.setAdapter(scaFornecedor);
		sFornecedorHistorico.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// ignora a selecao automatica feita ao definir o adapter
			private boolean inicializacao = true;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(inicializacao){
					inicializacao = false;
				}
				else{
					// The code is read back from the selected row's TextView, which the adapter
					// bound from the code key.
					TextView tvFornecedor = (TextView) view.findViewById(R.id.tvCodigo_linhaprodutohistorico_fornecedor);
					fornecedorHistorico = tvFornecedor.getText().toString();
					// Passing false reloads only the product list, so the spinner and its listener
					// are not rebuilt under the current selection.
					preencherListaHistorico(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});	
	}
	
	/**
	 * criandoLista is true only from onCreateView; it decides whether supplier entries are
	 * gathered and the spinner is set up.
	 */
	private void preencherListaHistorico(boolean criandoLista) {
		Calendar calendar = Calendar.getInstance();
		
		String mesAtual = DataUtil.formataData(calendar.getTime(), "MM");
		calendar.add(Calendar.MONTH, -1);
		
		String mesMenosUm = DataUtil.formataData(calendar.getTime(), "MM");
		calendar.add(Calendar.MONTH, -1);
		
		String mesMenosDois = DataUtil.formataData(calendar.getTime(), "MM");
		
		// The attach lasts until the detach below, so the cursor is fully read and closed while
		// both files are attached.
		Repositorio.attach("Argos.db3", "ArgosPedidos.db3", "/data/data/raldetec.argos/databases/");
		Cursor cursor = RepositorioProduto.instance().listarHistoricoProdutos(fornecedorHistorico);

		ArrayList<HashMap<String, String>> lista = new ArrayList<HashMap<String, String>>();

		ArrayList<HashMap<String, String>> listaFornecedoresHistorico = new ArrayList<HashMap<String, String>>();
		// Used as a set of supplier codes already seen, so each supplier is added once; rows with
		// codes A, B, A give two entries.
		HashMap<String, Boolean> mapaFornecedoresHistorico = new HashMap<String, Boolean>();
		if(cursor != null){
			while(cursor.moveToNext()){
				HashMap<String, String> mapa = new HashMap<String, String>();
				mapa.put("2131296878", cursor.getString(0));
				mapa.put("2131297209", cursor.getString(1));
				mapa.put("2131297206", cursor.getString(2));
				mapa.put("2131297250", cursor.getString(3));
				mapa.put("2131297273", cursor.getString(4));
				mapa.put("2131297304", cursor.getString(5));
				
				lista.add(mapa);
				
				// Column 6 is the supplier code and column 7 its name; columns 0 to 5 fill the row
				// map above.
				if(criandoLista && !mapaFornecedoresHistorico.containsKey(cursor.getString(6))){
					mapaFornecedoresHistorico.put(cursor.getString(6), true);
					
					HashMap<String, String> fornecedor = new HashMap<String, String>();
					fornecedor.put("2131296885", cursor.getString(6));
					fornecedor.put("2131297126", cursor.getString(7));
					
					listaFornecedoresHistorico.add(fornecedor);
				}
			}
			cursor.close();
		}

		Repositorio.detach("Argos.db3");
		
		// Built only after the cursor loop, so the spinner receives every distinct supplier from
		// the whole result.
		if(criandoLista)
			preencherFornecedoresHistorico(listaFornecedoresHistorico);
		
		// Keys and view ids pair up by position, so the six columns land in the six row TextViews
		// in the same order.
		SimpleAdapter scaHistoricoProdutos = new SimpleAdapter(
			getActivity(),
			lista,
	        R.layout.linhaprodutohistorico,
	        new String[] {"2131296878", "2131297209", "2131297206", "2131297250", "2131297273", "2131297304"},
	        new int[] {R.id.tvCodigoProduto_linhaprodutohistorico, R.id.tvProduto_linhaprodutohistorico, R.id.tvPrimeiroMes_linhaprodutohistorico, R.id.tvSegundoMes_linhaprodutohistorico, R.id.tvTerceiroMes_linhaprodutohistorico, R.id.tvTotal_linhaprodutohistorico}
		);

		lvHistoricoProdutos.setAdapter(scaHistoricoProdutos);
		lvHistoricoProdutos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The product code comes from the row's TextView, bound from column 0 of the
				// history cursor.
				TextView tvCodigoProdutoHistorico = (TextView) view.findViewById(R.id.tvCodigoProduto_linhaprodutohistorico);
				cliqueHistoricoProduto(tvCodigoProdutoHistorico.getText().toString());
			}
		});
		
		lvHistoricoProdutos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so it triggers nothing else, not even
				// the click handler.
				return true;
			}
		});	
	}
	
	private void cliqueHistoricoProduto(String codigoProduto) {
		// The cast requires the host activity to be ConsultaProdutoActivity; its idTabela picks
		// the price table to search.
		Cursor cursor = RepositorioProduto.instance().retornarProdutoPorTabela_e_Codigo(codigoProduto, ((ConsultaProdutoActivity)getActivity()).idTabela);
		
		if(cursor != null){
			// Only the first matching row is used; with no match nothing opens, and the cursor is
			// still closed.
			if(cursor.moveToFirst()){
				String valorTabela = cursor.getString(1);

				String porcentagemIPI = cursor.getString(2);
				String codigoST = cursor.getString(3);
				String porcentagemST = cursor.getString(4);
				String descricaoProduto = cursor.getString(5);
				String unidadeProduto = cursor.getString(7);
				
				((ConsultaProdutoActivity)getActivity()).abrirProximaTela(
					codigoProduto,
					valorTabela, 
					codigoST, 
					porcentagemST, 
					descricaoProduto, 
					porcentagemIPI, 
					unidadeProduto
				);					

			}
			cursor.close();
		}
	}

	/**
	 * Truncates toward zero at Util.casasDecimaisOperacao() places; with 2 places "1.239" gives
	 * 1.23 and "-1.239" gives -1.23.
	 */
	private static BigDecimal bigDecimal(String valor){
		return new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
	}
}
