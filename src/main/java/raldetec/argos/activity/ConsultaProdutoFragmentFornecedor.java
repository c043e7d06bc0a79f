/*
 * Shows a product lookup screen with three interchangeable lists: suppliers, products of one
 * chosen supplier, and products matched by the typed name or code. apresentarLista is the single
 * switch between them: it shows one list, hides the other two and empties their adapters, records
 * the choice in the static lvSelecionada and reloads that list's rows from the repositories. The
 * filter spinner, stock toggle, text field, supplier click and back press all route through it,
 * and onResume redraws whichever list was last selected. Static fields keep the stock filter, the
 * chosen list and the supplier code across fragment instances. Tapping a product row gathers its
 * code, its price for the active table and other fields, and hands them to the host
 * ConsultaProdutoActivity.
 */
package raldetec.argos.activity;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.FiltroProdutoAdapter;
import raldetec.argos.adapter.FornecedorSimpleAdapter;
import raldetec.argos.adapter.ProdutoSimpleAdapter;
import raldetec.argos.bd.RepositorioFornecedor;
import raldetec.argos.bd.RepositorioProduto;
import raldetec.argos.bd.RepositorioTabelaPreco;
import raldetec.argos.util.FiltroProduto;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class ConsultaProdutoFragmentFornecedor extends ArgosFragment implements IOnBackPressed {

	/**
	 * Static, so the stock toggle keeps its state when the fragment is recreated; it is passed to
	 * every supplier and product query.
	 */
	private static boolean filtroEstoque = false;

	private View rootView;
	private Spinner sFiltroProduto;
	private EditText etFiltroNome;
	private ListView lvFornecedores;
	private ListView lvProdutosPorFornecedor;
	private ListView lvProdutosPorNome;
	/**
	 * Public and static, so the last shown list outlives this fragment's views; apresentarLista
	 * matches it by view id rather than identity, so a list left here by an earlier view still
	 * selects the matching list of the current one.
	 */
	public static ListView lvSelecionada;
	/**
	 * Set when a supplier row is tapped and cleared whenever the supplier list is shown; the
	 * per-supplier product query reads it.
	 */
	private static String codigoFornecedorSelecionado = null;
	private Button bFunilFornecedor;
    private ToggleButton tbEstoqueFornecedor;
	/**
	 * Text of the selected spinner row, empty until the user changes the selection; it is passed
	 * to every query as the product filter.
	 */
	private String filtroProduto = "";

	/**
	 * Rebuilt each time either product list is filled, so it always belongs to the list shown
	 * last.
	 */
	private ProdutoSimpleAdapter scaProdutos;
	
	/**
	 * Never reassigned in this class, so the name search is always called with true.
	 */
	private static boolean buscaTextualPorPartes = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_consulta_produto_fornecedor, container, false);
		etFiltroNome = (EditText) rootView.findViewById(R.id.etFiltroNome_consultaproduto);
		bFunilFornecedor = (Button)rootView.findViewById(R.id.bFunilFornecedor_consultaproduto);
		sFiltroProduto = (Spinner) rootView.findViewById(R.id.sFiltroProduto_consultaproduto);
		lvProdutosPorNome = (ListView)rootView.findViewById(R.id.lvProdutosPorNome_consultaproduto);
		lvProdutosPorFornecedor = (ListView)rootView.findViewById(R.id.lvProdutosPorFornecedor_consultaproduto);
		lvFornecedores = (ListView)rootView.findViewById(R.id.lvFornecedores_consultaproduto);
		tbEstoqueFornecedor = (ToggleButton)rootView.findViewById(R.id.tbEstoqueFornecedor_consultaproduto);
		
		setHasOptionsMenu(false);
		
		FiltroProdutoAdapter adapter = new FiltroProdutoAdapter(getActivity(), R.layout.linha_filtro_produto, FiltroProduto.FILTRO_PRODUTO);

		sFiltroProduto.setAdapter(adapter);
		sFiltroProduto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// ignores the selection fired when the spinner is first populated
			private boolean inicializacao = true;
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				if(inicializacao) {
					inicializacao = false;
				} else {
					// Reloads only when the selected text differs from the stored filter, so
					// reselecting the same entry does no query; the funnel button's background
					// then follows the new filter.
					if(!filtroProduto.equals(((TextView) sFiltroProduto.getSelectedView()).getText().toString())) {
						filtroProduto = ((TextView) sFiltroProduto.getSelectedView()).getText().toString();
						apresentarLista(lvSelecionada);
						bFunilFornecedor.setBackgroundResource(FiltroProduto.retornaSelectorFunil(filtroProduto));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		bFunilFornecedor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The funnel button has no list of its own; it opens the spinner's dropdown.
				sFiltroProduto.performClick();
			}
		});
		

		tbEstoqueFornecedor.setHeight(bFunilFornecedor.getHeight());
		// Restores the static stock filter before the listener is attached, so this setChecked
		// does not trigger a reload.
		tbEstoqueFornecedor.setChecked(filtroEstoque);

		tbEstoqueFornecedor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores the new state first, because the reload below reads filtroEstoque when it
				// builds the query.
				filtroEstoque = isChecked;
				apresentarLista(lvSelecionada);
			}
		});

		// On API 11 and later a long press clears the field; returning false still lets the
		// default long-press handling run. Older versions select the whole text on focus and on
		// tap instead.
		if(Build.VERSION.SDK_INT > 10) {
			etFiltroNome.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					etFiltroNome.setText("");
					return false;
				}
			});
		} else {
			etFiltroNome.setSelectAllOnFocus(true);
			etFiltroNome.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					etFiltroNome.setSelection(0, etFiltroNome.getText().toString().length());
				}
			});
		}
		etFiltroNome.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-empty text switches to the name search and reruns it on each keystroke;
				// clearing the field returns to the supplier list, which also forgets the chosen
				// supplier.
				if(s.length() > 0) 
					apresentarLista(lvProdutosPorNome);
				else			
					apresentarLista(lvFornecedores);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		// Keeps the list chosen by a previous instance; only the very first creation falls back to
		// the supplier list.
		lvSelecionada = lvSelecionada == null ? lvFornecedores : lvSelecionada;
		
		return rootView;
	}
	
	@Override
	public boolean onBackPressed() {
		
		// Back only steps from a supplier's products to the supplier list and returns true; from
		// any other list it returns false without changing the view.
		if(lvSelecionada.getId() == lvProdutosPorFornecedor.getId()) {
			apresentarLista(lvFornecedores);
			return true;
		}
		
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to the screen requeries the current list, so changes made elsewhere appear.
		apresentarLista(lvSelecionada);
	}

	private void apresentarLista(ListView lista) {
		
		// Each branch shows one list, hides the others and removes their adapters, so hidden lists
		// hold no stale rows; the supplier branch clears the chosen supplier too.
		if(lista.getId() == lvFornecedores.getId()) {
			
			lvSelecionada = lvFornecedores;

			codigoFornecedorSelecionado = null;
			lvFornecedores.setVisibility(View.VISIBLE);
			lvProdutosPorFornecedor.setVisibility(View.INVISIBLE);
			lvProdutosPorFornecedor.setAdapter(null);
			lvProdutosPorNome.setVisibility(View.INVISIBLE);
			lvProdutosPorNome.setAdapter(null);
			
			preencherListaFornecedores();
			
		} else if(lista.getId() == lvProdutosPorFornecedor.getId()) {
			
			lvSelecionada = lvProdutosPorFornecedor;
			lvProdutosPorFornecedor.setVisibility(View.VISIBLE);
			lvFornecedores.setVisibility(View.INVISIBLE);
			lvProdutosPorNome.setVisibility(View.INVISIBLE);
			lvProdutosPorNome.setAdapter(null);
			
			preencherListaProdutosPorFornecedor();
			
		} else if (lista.getId() == lvProdutosPorNome.getId()) {
			
			lvSelecionada = lvProdutosPorNome;
			lvProdutosPorNome.setVisibility(View.VISIBLE);
			lvFornecedores.setVisibility(View.INVISIBLE);
			lvProdutosPorFornecedor.setVisibility(View.INVISIBLE);
			lvProdutosPorFornecedor.setAdapter(null);
			
			preencherListaProdutosPorNome();
			
		} else {
			// A view that matches none of the three ids leaves nothing visible and clears the
			// selection.
			lvSelecionada = null;
			lvFornecedores.setVisibility(View.INVISIBLE);
			lvProdutosPorFornecedor.setVisibility(View.INVISIBLE);
			lvProdutosPorFornecedor.setAdapter(null);
			lvProdutosPorNome.setVisibility(View.INVISIBLE);	
			lvProdutosPorNome.setAdapter(null);
		}
	}

	private void preencherListaFornecedores() {

		// Filters suppliers with the same product filter and stock flag used for products.
		Cursor c = RepositorioFornecedor.instance().listarPorFiltro(filtroProduto, filtroEstoque);

		List<Map<String, String>> vetorLinhas = new ArrayList<Map<String, String>>();
		Map<String, String> linha;

		if(c != null) {

			while (c.moveToNext()) {

				linha = new HashMap<String, String>();
				// Cursor column 1 holds the name and column 4 a count, shown together: name "X"
				// with count 12 becomes "X (12)". Column 2 is the supplier code and column 3 the
				// favourite flag.
				linha.put("nomeComQuantidade", c.getString(1) + " (" + c.getString(4) + ")");
				linha.put(RepositorioFornecedor.COL_Codigo, c.getString(2));
				linha.put(RepositorioFornecedor.COL_Favorito, c.getString(3));
				vetorLinhas.add(linha);
			}

			c.close();
		}

		// A null cursor still yields an adapter over an empty row list, so the list is cleared
		// rather than left showing old rows.
		FornecedorSimpleAdapter scaFornecedores = new FornecedorSimpleAdapter(mcontext,
				vetorLinhas,R.layout.linhafornecedorproduto,
				new String[] {"nomeComQuantidade", RepositorioFornecedor.COL_Codigo,RepositorioFornecedor.COL_Favorito },
				new int[] {R.id.tvNomeFornecedor_linhafornecedorproduto, R.id.tvCodigo_linhafornecedorproduto, R.id.tvFavorito_linhafornecedorproduto }
				);

		lvFornecedores.setAdapter(scaFornecedores);
		
		lvFornecedores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				
				// The code is read back from the tapped row's view, not from the data list, and
				// stored before the switch so the product query can use it.
				TextView tvCodigoFornecedor = (TextView) view.findViewById(R.id.tvCodigo_linhafornecedorproduto);

				codigoFornecedorSelecionado = tvCodigoFornecedor.getText().toString();
				apresentarLista(lvProdutosPorFornecedor);
			}
		});
	}

	private void cliqueProduto(View v) {
		
		// Hands the tapped row to ProdutoSimpleAdapter through a static setter before the row's
		// fields are read.
		ProdutoSimpleAdapter.setUltimoViewClicado(v);
		
		TextView tvCodigoProduto = (TextView) v.findViewById(R.id.tvCodigoProduto_linhaproduto);
		TextView tvCodigoApresentacao = (TextView) v.findViewById(R.id.tvCodigoApresentacao_linhaproduto);
		TextView tvQuantidadeDesconto = (TextView) v.findViewById(R.id.tvQuantidadeDescontoProduto_linhaproduto);
		TextView tvUnidade = (TextView) v.findViewById(R.id.tvUnidadeProduto_linhaproduto);
		TextView tvMultiplo = (TextView) v.findViewById(R.id.tvMultiploObrigatorio_linhaproduto);
		// The multiple is read before tvMultiplo is reused below to hold the price view of the
		// active table.
		String multiplo = tvMultiplo.getText().toString();
		
		int idTabela = ((ConsultaProdutoActivity) getActivity()).idTabela;
		
		// picks the price column of the active price table
		if(idTabela == 1)
			tvMultiplo = (TextView) v.findViewById(R.id.tvPrecoTabela1Produto_linhaproduto);
		else if(idTabela == 2)
			tvMultiplo = (TextView) v.findViewById(R.id.tvPrecoTabela2Produto_linhaproduto);
		else if(idTabela == 3)
			tvMultiplo = (TextView) v.findViewById(R.id.tvPrecoTabela3Produto_linhaproduto);
		else if(idTabela == 4)
			tvMultiplo = (TextView) v.findViewById(R.id.tvPrecoTabela4Produto_linhaproduto);
		else if(idTabela == 5)
			tvMultiplo = (TextView) v.findViewById(R.id.tvPrecoTabela5Produto_linhaproduto);
		else if(idTabela == 6)
			tvMultiplo = (TextView) v.findViewById(R.id.tvPrecoTabela6Produto_linhaproduto);
			
		TextView tvPreco = tvMultiplo;
		
		TextView tvPrecoReferencia = (TextView) v.findViewById(R.id.tvPrecoReferencia_linhaproduto);
		// The reference price is null when the row has no such view or its text is null; the other
		// fields are read without that check.
		String precoReferencia = (tvPrecoReferencia != null && tvPrecoReferencia.getText() != null) ? tvPrecoReferencia.getText().toString() : null;
		
		((ConsultaProdutoActivity) getActivity()).abrirProximaTela(tvCodigoProduto.getText().toString(), 
				tvCodigoApresentacao.getText().toString(), tvQuantidadeDesconto.getText().toString(), 
				tvPreco.getText().toString(), precoReferencia, tvUnidade.getText().toString(), multiplo);
	}

	private void preencherListaProdutosPorFornecedor() {
		
		RepositorioTabelaPreco.instance().quantidadeTabelas();
		
		// true selects the per-supplier query in preencherHashProdutos.
		final List<HashMap<String, String>> vetorLinhas = preencherHashProdutos(true);
		final HashMap<Integer, String> hashTabelaPreco = RepositorioTabelaPreco.instance().retornarHashTabelaPreco();
		
		// The key array and the view-id array pair up by position, so an entry added to one needs
		// a matching entry at the same index in the other; the same pairing is repeated in
		// preencherListaProdutosPorNome.
		scaProdutos = new ProdutoSimpleAdapter(getActivity(), vetorLinhas,
				R.layout.linhaproduto,
				new String[] { 
				RepositorioProduto.COL_DescricaoProduto,
				RepositorioProduto.COL_CategoriaProduto,
				RepositorioProduto.COL_Produto,
				RepositorioProduto.COL_PrecoTabela1,
				RepositorioProduto.COL_PrecoTabela2,
				RepositorioProduto.COL_PrecoTabela3,
				RepositorioProduto.COL_PrecoTabela4,
				RepositorioProduto.COL_PrecoTabela5,
				RepositorioProduto.COL_PrecoTabela6,
				RepositorioProduto.COL_UnidadeProduto,
				RepositorioProduto.COL_PrecoReferencia,
				RepositorioProduto.COL_PrecoReferencia + "Margem",
				RepositorioProduto.COL_QuantidadeDescontoProduto,
				RepositorioProduto.COL_PorcentagemDescontoProduto,
				RepositorioProduto.COL_PorcentagemDescontoAutomatico,
				RepositorioProduto.COL_NomeFornecedor,
				RepositorioProduto.COL_CodigoApresentacao,
				RepositorioProduto.COL_MultiploObrigatorio },
				new int[] { 
				R.id.tvDescricaoProduto_linhaproduto,
				R.id.tvCategoriaProduto_linhaproduto,
				R.id.tvCodigoProduto_linhaproduto,
				R.id.tvPrecoTabela1Produto_linhaproduto,
				R.id.tvPrecoTabela2Produto_linhaproduto,
				R.id.tvPrecoTabela3Produto_linhaproduto,
				R.id.tvPrecoTabela4Produto_linhaproduto,
				R.id.tvPrecoTabela5Produto_linhaproduto,
				R.id.tvPrecoTabela6Produto_linhaproduto,
				R.id.tvUnidadeProduto_linhaproduto,
				R.id.tvPrecoReferencia_linhaproduto,
				R.id.tvMargemReferencia_linhaproduto,
				R.id.tvQuantidadeDescontoProduto_linhaproduto,
				R.id.tvPorcentagemDescontoProduto_linhaproduto,
				R.id.tvPorcentagemDescontoAutomatico_linhaproduto,
				R.id.tvFornecedorProduto_linhaproduto,
				R.id.tvCodigoApresentacao_linhaproduto,
				R.id.tvMultiploObrigatorio_linhaproduto
				}, 
				false, 
				((ConsultaProdutoActivity)getActivity()).chamadoPelaTelaPedido ? 
						((ConsultaProdutoActivity)getActivity()).idTabela : 0, hashTabelaPreco);
		
		// The table number is passed only when the screen was opened from the order screen, and 0
		// otherwise.
		lvProdutosPorFornecedor.setAdapter(scaProdutos);

		lvProdutosPorFornecedor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				cliqueProduto(view);
			}
		});
		
		lvProdutosPorFornecedor.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
	}

	private void preencherListaProdutosPorNome() {
		
		final HashMap<Integer, String> hashTabelaPreco = RepositorioTabelaPreco.instance().retornarHashTabelaPreco();
		
		// false selects the description-or-code search, which reads the current text of
		// etFiltroNome.
		List<HashMap<String, String>> vetorLinhas = preencherHashProdutos(false);

		scaProdutos = new ProdutoSimpleAdapter(getActivity(), vetorLinhas,
				R.layout.linhaproduto,
				new String[] { 
				RepositorioProduto.COL_DescricaoProduto,
				RepositorioProduto.COL_CategoriaProduto,
				RepositorioProduto.COL_Produto,
				RepositorioProduto.COL_PrecoTabela1,
				RepositorioProduto.COL_PrecoTabela2,
				RepositorioProduto.COL_PrecoTabela3,
				RepositorioProduto.COL_PrecoTabela4,
				RepositorioProduto.COL_PrecoTabela5,
				RepositorioProduto.COL_PrecoTabela6,
				RepositorioProduto.COL_UnidadeProduto,
				RepositorioProduto.COL_PrecoReferencia,
				RepositorioProduto.COL_PrecoReferencia + "Margem",
				RepositorioProduto.COL_QuantidadeDescontoProduto,
				RepositorioProduto.COL_PorcentagemDescontoProduto,
				RepositorioProduto.COL_PorcentagemDescontoAutomatico,
				RepositorioProduto.COL_NomeFornecedor,
				RepositorioProduto.COL_CodigoApresentacao,
				RepositorioProduto.COL_MultiploObrigatorio				
				},
				new int[] { 
				R.id.tvDescricaoProduto_linhaproduto,
				R.id.tvCategoriaProduto_linhaproduto,
				R.id.tvCodigoProduto_linhaproduto,
				R.id.tvPrecoTabela1Produto_linhaproduto,
				R.id.tvPrecoTabela2Produto_linhaproduto,
				R.id.tvPrecoTabela3Produto_linhaproduto,
				R.id.tvPrecoTabela4Produto_linhaproduto,
				R.id.tvPrecoTabela5Produto_linhaproduto,
				R.id.tvPrecoTabela6Produto_linhaproduto,
				R.id.tvUnidadeProduto_linhaproduto,
				R.id.tvPrecoReferencia_linhaproduto,
				R.id.tvMargemReferencia_linhaproduto,
				R.id.tvQuantidadeDescontoProduto_linhaproduto,
				R.id.tvPorcentagemDescontoProduto_linhaproduto,
				R.id.tvPorcentagemDescontoAutomatico_linhaproduto,
				R.id.tvFornecedorProduto_linhaproduto,
				R.id.tvCodigoApresentacao_linhaproduto,
				R.id.tvMultiploObrigatorio_linhaproduto
				}, 
				true, 
				((ConsultaProdutoActivity)getActivity()).chamadoPelaTelaPedido ? 
						((ConsultaProdutoActivity)getActivity()).idTabela : 0, hashTabelaPreco);
		
		lvProdutosPorNome.setAdapter(scaProdutos);

		lvProdutosPorNome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				cliqueProduto(view);
			}
		});
	}

	private ArrayList<HashMap<String, String>> preencherHashProdutos(boolean isPorFornecedor) {

		Cursor c = null;

		ArrayList<HashMap<String, String>> vetorLinhas = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> linha;

		// Both queries take the product filter, the active table, the stock flag and ufProdutos
		// from the activity; they differ only in using the chosen supplier code or the typed text.
		if(isPorFornecedor) 
			c = RepositorioProduto.instance().listarPorFornecedor_e_Filtro(codigoFornecedorSelecionado, filtroProduto, 
					((ConsultaProdutoActivity)getActivity()).idTabela, 
					filtroEstoque, ((ConsultaProdutoActivity) getActivity()).ufProdutos);
		else
			c = RepositorioProduto.instance().filtrarPorDescricao_ou_Codigo(etFiltroNome.getText().toString(), 
					filtroProduto, ((ConsultaProdutoActivity)getActivity()).idTabela, filtroEstoque, buscaTextualPorPartes, 
					((ConsultaProdutoActivity) getActivity()).ufProdutos);

		if(c != null) {
			while (c.moveToNext()) {

				linha = new HashMap<String, String>();                                                                              
				
				// Column 17 is the stock. When fractional quantities are allowed and it is not
				// empty it is truncated to the operation scale: with 2 places "3.789" becomes
				// "3.78". Otherwise the raw text is shown.
				final String estoqueAtual = c.getString(17);
				final String estoque = (Parametros.Pedido_PermitirQuantidadeFracionada && estoqueAtual != null && estoqueAtual.length() > 0) 
						? bigDecimal(estoqueAtual).toString() : c.getString(17); 

				// The description line reads as code, then description, then stock: code 10,
				// description "Soap" and stock 5 give "10 - Soap [#5]".
				linha.put(RepositorioProduto.COL_DescricaoProduto, 
						c.getString(3) + " - " + c.getString(1) 
                        + " [#"+ estoque + "]");
                
				linha.put(RepositorioProduto.COL_CategoriaProduto, c.getString(2));
				linha.put(RepositorioProduto.COL_Produto, c.getString(3));
                // Columns 4 to 9 are the six table prices; each is shown after the commercial
                // discount of the host activity is applied.
                linha.put(RepositorioProduto.COL_PrecoTabela1, calcularDescontoComercial(c.getString(4)));
                linha.put(RepositorioProduto.COL_PrecoTabela2, calcularDescontoComercial(c.getString(5)));
                linha.put(RepositorioProduto.COL_PrecoTabela3, calcularDescontoComercial(c.getString(6)));
                linha.put(RepositorioProduto.COL_PrecoTabela4, calcularDescontoComercial(c.getString(7)));
                linha.put(RepositorioProduto.COL_PrecoTabela5, calcularDescontoComercial(c.getString(8)));
                linha.put(RepositorioProduto.COL_PrecoTabela6, calcularDescontoComercial(c.getString(9)));
				linha.put(RepositorioProduto.COL_UnidadeProduto, c.getString(10));
				linha.put(RepositorioProduto.COL_QuantidadeDescontoProduto, c.getString(11));
				linha.put(RepositorioProduto.COL_PorcentagemDescontoProduto, c.getString(12));
				linha.put(RepositorioProduto.COL_NomeFornecedor, c.getString(13));
				linha.put(RepositorioProduto.COL_PorcentagemDescontoAutomatico, c.getString(14));
				
				// The margin uses the undiscounted prices from the cursor, not the discounted
				// values stored above; no margin key is added when it cannot be computed.
				if(Parametros.Produto_CalcularMargem) {
					String margem = retornarMargem(c.getString(15), c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9)); 
					if(margem != null)
						linha.put(RepositorioProduto.COL_PrecoReferencia + "Margem", margem);
				}
				
				// Columns 15, 16 and 18 hold the reference price, presentation code and required
				// multiple.
				linha.put(RepositorioProduto.COL_PrecoReferencia, c.getString(15));
				linha.put(RepositorioProduto.COL_CodigoApresentacao, c.getString(16));
				linha.put(RepositorioProduto.COL_MultiploObrigatorio, c.getString(18));

				vetorLinhas.add(linha);
			}

			c.close();
		}

		return vetorLinhas;
		
	}
	
	/**
	 * Parses the text and cuts it to Util.casasDecimaisOperacao() places, truncating toward zero:
	 * with 2 places "1.999" gives 1.99 and "-1.999" gives -1.99.
	 */
	private static BigDecimal bigDecimal(final String valor)
	{
		return new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(),
				BigDecimal.ROUND_DOWN);
	}
	
	/**
	 * Margin = 100 × (1 − reference / price of the active table). Any table number outside 1-6
	 * uses table 1. For example, reference 8 and price 10 give 100 × (1 − 0.8) = 20. A zero price
	 * gives no margin and returns null.
	 */
	private String retornarMargem(String precoReferencia, String preco1, String preco2, String preco3, String preco4, String preco5, String preco6) {
		BigDecimal um = bigDecimal("1");
		BigDecimal cem = bigDecimal("100");
		
		BigDecimal precoRef = bigDecimal(precoReferencia);
		
		BigDecimal preco = null;
		
		switch(((ConsultaProdutoActivity)getActivity()).idTabela) {
		case 1:
			preco = bigDecimal(preco1);
			break;
		case 2:
			preco = bigDecimal(preco2);
			break;
		case 3:
			preco = bigDecimal(preco3);
			break;
		case 4:
			preco = bigDecimal(preco4);
			break;
		case 5:
			preco = bigDecimal(preco5);
			break;
		case 6:
			preco = bigDecimal(preco6);
			break;
		default:
			preco = bigDecimal(preco1);
			break;
	}
		
		// The quotient keeps twice the operation scale before the final cut. With 2 places,
		// reference 8 and price 12 give 8/12 = 0.6666, 1 − 0.6666 = 0.3334, times 100 = 33.34, and
		// that value is passed to Formatador.formataValor.
		if(precoRef != null && preco != null && preco.signum() != 0)
			return Formatador.formataValor(
					cem.multiply(um.subtract(precoRef.divide(preco, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN))).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).toString()
				);
		else
			return null;
	}

    /**
     * A null or empty descontoComercial returns the price text unchanged; otherwise the result is
     * price × (1 − discount / 100), rounding half up at each step.
     */
    public String calcularDescontoComercial(String preco) {

        if(((ConsultaProdutoActivity) getActivity()).descontoComercial == null || ((ConsultaProdutoActivity) getActivity()).descontoComercial.equals(""))
            return preco;

        BigDecimal um = new BigDecimal("1").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);
        BigDecimal cem = new BigDecimal("100").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);
        BigDecimal desc = new BigDecimal(preco).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);

        // With 2 places, price 10 and discount 15: 15.00 / 100.00 = 0.1500, 1.00 − 0.1500 = 0.85,
        // and 10.00 × 0.85 = 8.50, returned as "8.50".
        desc = desc.multiply(um.subtract(new BigDecimal(((ConsultaProdutoActivity) getActivity()).descontoComercial)
                .setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP)
                .divide(cem, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_HALF_UP))
                .setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP)
        ).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);

        return desc.toString();
    }
}
