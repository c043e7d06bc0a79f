/*
 * Shows the product price list in three tabs: by supplier, by name search, and a three-month sales
 * history that is only visible when the screen is opened from an order. Filter state lives in
 * fields: product filter, state (UF), stock toggle, search mode and selected supplier. Every
 * filter change calls the same refill methods, which query the repositories, copy each cursor row
 * into HashMaps and bind new adapters. A row click goes through cliqueProduto or
 * cliqueHistoricoProduto into abrirProximaTela. That method either opens the item editor for the
 * draft order or opens the product detail screen. Static hashes in ProdutoSimpleAdapter are set up
 * in onCreate and cleared in onDestroy.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import mob10.android.framework.adapter.SpinnerSimplesAdapter;
import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.FiltroProdutoAdapter;
import raldetec.argos.adapter.FornecedorSimpleAdapter;
import raldetec.argos.adapter.ProdutoSimpleAdapter;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioFornecedor;
import raldetec.argos.bd.RepositorioPrazo;
import raldetec.argos.bd.RepositorioProduto;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.bd.RepositorioRascunhoPedidoItens;
import raldetec.argos.bd.RepositorioTabelaPreco;
import raldetec.argos.bd.RepositorioVendedor;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.FiltroProduto;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class TabelaPrecos extends ArgosTabActivity{
	private TabHost thAbas;
	/**
	 * Ids handed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_PRODUTO_DUPLICADO = 3;
	private static final int DIALOG_MAXIMOITENS = 4;
	private static final int DIALOG_PRODUTO_ESTOQUE_ZERADO = 5;
	/**
	 * Used both as the menu group id for every item and as the item id of the state-selection
	 * entry.
	 */
	private static final int MENU_ESTADO = 0;
	private static final int MENU_FLEX = 1;
	private static final int MENU_REORDENAR_FORNECEDORES = 2;
	/**
	 * The supplier button shows this text while the supplier list is displayed; any other text is
	 * the selected supplier's name, and a click then returns to the list.
	 */
	private static final String NOME_PADRAO_MOSTRAR_MENU = "Mostrar Menu";
	/**
	 * Tab tags, compared in onTabChanged and onKeyDown to decide keyboard visibility and back-key
	 * behaviour.
	 */
	private static final String ID_TAB_FORNECEDOR = "tab_porFornecedor";
	private static final String ID_TAB_NOME = "tab_porNome";
	private static final String ID_TAB_HISTORICO = "tab_historico"; 
	/**
	 * Price table index from 1 to 6, used to pick the price column on click and for margins;
	 * onCreate forces any other value to 1.
	 */
	private int idTabela;
	/**
	 * True when the caller passed CHAMADO_PELA_TELA_PEDIDO = 1; switches the menu, the history tab
	 * and the click target between order-item editing and product details.
	 */
	private boolean chamadoPelaTelaPedido;

	private ToggleButton tbTipoFiltro, tbEstoquePorNome, tbEstoqueFornecedor;
	private Button bFornecedor, bFunilFornecedor, bFunilPorNome;
	private EditText etFiltroNome;
	private ListView lvFornecedores, lvProdutosPorFornecedor, lvProdutosPorNome, lvHistoricoProdutos;
	private ProdutoSimpleAdapter scaProdutos;
	private Spinner sFiltroProduto, sFiltroEstado, sFornecedorHistorico;
	private TextView tvPrimeiroMes, tvSegundoMes, tvTerceiroMes;
	private Toast toast;
	/**
	 * Static, so the stock toggle and search mode keep their values across later openings of this
	 * screen in the same process; the toggles are initialised from them in onCreate.
	 */
	private static boolean filtroEstoque = false,
						   buscaTextualPorPartes = true;
	/**
	 * A null supplier code means the supplier list, not a supplier's products, is showing; refill
	 * handlers test it before reloading the product list.
	 */
	private String codigoFornecedorSelecionado = null,
			ufProdutos = "",
			fornecedorHistorico = "",
			codigoCliente = "",
			filtroProduto = "";
	/**
	 * Forwarded to ManterItem as UTILIZAR_PRECOS and ATUALIZAR_PRECOS only when a new item is
	 * added; editing an existing item always sends UTILIZAR_PRECOS false.
	 */
	private boolean utilizarPrecosItens = true;
	private boolean atualizarPrecosItens = true;
	/**
	 * Draft order number; the flex and margin toasts only run when it has at least 8 characters.
	 */
	private String numeroPedido = "";
	/**
	 * Commercial discount percentage for the client and draft payment term; null or empty leaves
	 * table prices unchanged in calcularDescontoComercial.
	 */
	private String descontoComercial = null;
	/**
	 * Constants at the operation scale, used by the flex and margin toasts so comparisons and
	 * products keep that scale.
	 */
	private final BigDecimal cem = new BigDecimal("100").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
	private final BigDecimal um = new BigDecimal("1").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
	private final BigDecimal zero = new BigDecimal("0").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.tabelaprecos);
        
        // Reads the launch parameters first, because the views, the menu and the adapters below
        // depend on them.
        codigoCliente = getParametroString("CODIGO_CLIENTE");
        
        idTabela = getParametroInt("ID_TABELA");
        // Guards the table index: for example 0 or 7 becomes 1, so the later switch statements
        // always find a price column.
        if(idTabela < 1 || idTabela > 6){
        	idTabela = 1;
        }
        chamadoPelaTelaPedido = (getParametroInt("CHAMADO_PELA_TELA_PEDIDO") == 1);
        ufProdutos = getParametroString("UF_PRODUTOS");
        // Without a state from the caller, the vendor's default state is used to filter products
        // and stock.
        if (ufProdutos == null || ufProdutos.length() == 0){
        	ufProdutos = RepositorioVendedor.instance().retornarUfPadrao();
        }
        
        etFiltroNome = (EditText) findViewById(R.id.etFiltroNome_tabelaprecos);
        bFornecedor = (Button) findViewById(R.id.bFornecedor_tabelaprecos);
        bFunilFornecedor = (Button) findViewById(R.id.bFunilFornecedor_tabelaprecos);
        bFunilPorNome = (Button) findViewById(R.id.bFunilNome_tabelaprecos);
        sFiltroProduto = (Spinner) findViewById(R.id.sFiltroProduto_tabelaprecos);
        sFiltroEstado = (Spinner) findViewById(R.id.sFiltroEstado_tabelaprecos);
        lvProdutosPorNome = (ListView) findViewById(R.id.lvProdutosPorNome_tabelaprecos);
        lvProdutosPorFornecedor = (ListView) findViewById(R.id.lvProdutosPorFornecedor_tabelaprecos);
        lvFornecedores = (ListView) findViewById(R.id.lvFornecedores_tabelaprecos);
        tbEstoqueFornecedor = (ToggleButton) findViewById(R.id.tbEstoqueFornecedor_tabelaprecos);
        tbEstoquePorNome = (ToggleButton) findViewById(R.id.tbEstoqueNome_tabelaprecos);
        tbTipoFiltro = (ToggleButton) findViewById(R.id.tbTipoFiltro_tabelaprecos);
        tvPrimeiroMes = (TextView) findViewById(R.id.tvHeaderPrimeiroMes_tabelaprecos);
        tvSegundoMes = (TextView) findViewById(R.id.tvHeaderSegundoMes_tabelaprecos);
        tvTerceiroMes = (TextView) findViewById(R.id.tvHeaderTerceiroMes_tabelaprecos);
        sFornecedorHistorico = (Spinner) findViewById(R.id.sFornecedorHistorico_tabelaprecos);
      	lvHistoricoProdutos = (ListView) findViewById(R.id.lvHistoricoProdutos_tabelaprecos);
        
		this.thAbas = getTabHost();        
		Resources res = getResources();
		thAbas.addTab(thAbas.newTabSpec(ID_TAB_FORNECEDOR)
			    .setIndicator("Por fornecedor", res.getDrawable(R.drawable.ic_tab_aba_fornecedor))
			    .setContent(R.id.rlListaFornecedor_tabelaprecos)
			);
		
		thAbas.addTab(thAbas.newTabSpec(ID_TAB_NOME) 
		    .setIndicator("Por nome", res.getDrawable(R.drawable.ic_tab_aba_procurar))
	        .setContent(R.id.rlFiltroPorNome_tabelaprecos));
		
		thAbas.addTab(thAbas.newTabSpec(ID_TAB_HISTORICO) 
			    .setIndicator("Histórico", res.getDrawable(R.drawable.ic_tab_aba_historico))
		        .setContent(R.id.rlHistorico_tabelaprecos));
		
		// Tratando exibição do histórico de produtos vendidos
		if (!chamadoPelaTelaPedido){
			thAbas.getTabWidget().getChildAt(2).setVisibility(View.GONE);
		}
		else{
			// Passing true also builds the supplier spinner from the suppliers found in the
			// history rows.
			this.preencherListaHistorico(true);
		}

		thAbas.setOnTabChangedListener(new OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				// Any tab switch cancels a pending flex or margin toast. The keyboard is shown
				// only on the name-search tab, where etFiltroNome is the input.
				esconderToast();
				if (tabId.equals(ID_TAB_NOME)){
					apresentaTecladoVirtual();
				}
				else{
					escondeTecladoVirtual();
				}				
			}			
		});
		
		FiltroProdutoAdapter adapter = new FiltroProdutoAdapter(this, R.layout.linha_filtro_produto, FiltroProduto.FILTRO_PRODUTO);
		sFiltroProduto.setAdapter(adapter);
		sFiltroProduto.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			// Each spinner listener keeps its own flag, because setting the adapter fires one
			// selection event that must not trigger a reload.
			private boolean inicializacao = true;
			
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// Desconsiderar evento de seleção na primeira vez que o adapter estiver inicializando o spinner.
				if (inicializacao){
					inicializacao = false;
				}
				else{
					// Compares the shown text with the last filter so that reselecting the same
					// row does nothing. The product list reloads only if a supplier is open. The
					// supplier list is always rebuilt, so its per-supplier counts follow the new
					// filter.
					if (!(filtroProduto.equals(((TextView) sFiltroProduto.getSelectedView()).getText().toString())))
					{
						filtroProduto = ((TextView) sFiltroProduto.getSelectedView()).getText().toString();
						if (codigoFornecedorSelecionado != null)
							preencherListaProdutosPorFornecedor();
						preencherListaFornecedores();
						preencherListaProdutosPorNome();
						// Both funnel buttons get the background chosen by FiltroProduto for the
						// current filter text.
						bFunilFornecedor.setBackgroundResource(FiltroProduto.retornaSelectorFunil(filtroProduto));
						bFunilPorNome.setBackgroundResource(FiltroProduto.retornaSelectorFunil(filtroProduto));
					}
				}
			}

			public void onNothingSelected(AdapterView<?> adapter) {
				
				
			}
		});
		
		ArrayList<HashMap<String, String>> listaEstados = new ArrayList<HashMap<String,String>>();
		// Builds the state spinner from the states that exist among clients, reading column 1 of
		// each row into the COL_UF key the adapter binds.
		Cursor clientes = RepositorioCliente.instance().listarEstadosExistentes();
		if (clientes != null){
			HashMap<String, String> item;
	        while (clientes.moveToNext())
	        {
	        	item = new HashMap<String, String>();
	        	item.put(RepositorioCliente.COL_UF, clientes.getString(1));
				listaEstados.add(item);	
			}
	        clientes.close();
		}
		
		SpinnerSimplesAdapter adapterEstados = new SpinnerSimplesAdapter
        (
            this, 
            listaEstados,
            R.layout.linha_filtro, 
            new String[] {
            		RepositorioCliente.COL_UF
            }, 
            new int[] {
                    R.id.tvFiltro_linhafiltro 
            }
        );
		sFiltroEstado.setAdapter(adapterEstados);
		sFiltroEstado.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			
			private boolean inicializacao = true;
			
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// Desconsiderar evento de seleção na primeira vez que o adapter estiver inicializando o spinner.
				if (inicializacao){
					inicializacao = false;
				}
				else{
					// The state spinner works like the product filter: it ignores the first event
					// and reacts only to a real change of state text, then reloads every list with
					// the new ufProdutos.
					if (!(ufProdutos.equals(((TextView) sFiltroEstado.getSelectedView()).getText().toString())))
					{
						ufProdutos = ((TextView) sFiltroEstado.getSelectedView()).getText().toString();
						if (codigoFornecedorSelecionado != null)
							preencherListaProdutosPorFornecedor();
						preencherListaFornecedores();
						preencherListaProdutosPorNome();
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});

		// Returns false so the touch still reaches the click listener; it only hides the toast.
		bFornecedor.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				esconderToast();
				return false;
			}
		});
		bFornecedor.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// In list mode the button opens the options menu; in supplier mode it clears the
				// selection and goes back to the supplier list.
				if (NOME_PADRAO_MOSTRAR_MENU.equals(bFornecedor.getText().toString())){
					openOptionsMenu();
				}
				else{
					codigoFornecedorSelecionado = null;
					apresentarListaFornecedor(true);					
				}
			}
		});
		bFunilFornecedor.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				esconderToast();
				// Both funnel buttons open the same shared product-filter spinner, so a filter
				// chosen on either tab applies to both.
				sFiltroProduto.performClick();
			}
		});
		bFunilPorNome.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				esconderToast();
				sFiltroProduto.performClick();
			}
		});
		
		// Heights come from the funnel buttons, whose getHeight() may still be 0 this early in
		// onCreate, before layout has run.
		tbTipoFiltro.setHeight(bFunilPorNome.getHeight());
		tbTipoFiltro.setChecked(buscaTextualPorPartes);
		// Toggles between search by parts (needs 2+ characters) and the other mode (needs 1+); see
		// preencherListaProdutosPorNome.
		tbTipoFiltro.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				esconderToast();
				buscaTextualPorPartes = isChecked;				
				preencherListaProdutosPorNome();
			}
		});
		
		tbEstoquePorNome.setHeight(bFunilPorNome.getHeight());
		tbEstoquePorNome.setChecked(filtroEstoque);
		// The two stock toggles mirror each other through the static filtroEstoque. The mirrored
		// setChecked changes the other toggle's state, which fires its listener too, so the lists
		// are rebuilt by both listeners.
		tbEstoquePorNome.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				esconderToast();
				filtroEstoque = isChecked;
				tbEstoqueFornecedor.setChecked(filtroEstoque);
				if (codigoFornecedorSelecionado != null)
					preencherListaProdutosPorFornecedor();
				preencherListaFornecedores();
				preencherListaProdutosPorNome();
			}
		});
		
		tbEstoqueFornecedor.setHeight(bFunilFornecedor.getHeight());
		tbEstoqueFornecedor.setChecked(filtroEstoque);
		tbEstoqueFornecedor.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				esconderToast();
				filtroEstoque = isChecked;
				tbEstoquePorNome.setChecked(filtroEstoque);
				if (codigoFornecedorSelecionado != null)
					preencherListaProdutosPorFornecedor();
				preencherListaFornecedores();
				preencherListaProdutosPorNome();
			}
		});

		// On API levels above 10 a long press clears the search text. Older levels select all text
		// on focus and on click instead, so typing replaces it.
		if (Build.VERSION.SDK_INT > 10){
			etFiltroNome.setOnLongClickListener(new OnLongClickListener(){
	
				public boolean onLongClick(View v) {
					etFiltroNome.setText("");
					return false;
				}
			});
		}
		else{
			etFiltroNome.setSelectAllOnFocus(true);
			etFiltroNome.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					etFiltroNome.setSelection(0, etFiltroNome.getText().toString().length());
				}
			});
		}
		
		// Each keystroke reruns the name search; beforeTextChanged clears any toast first.
		etFiltroNome.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				preencherListaProdutosPorNome();
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				esconderToast();
			}
		});
		
		// Starts in supplier-list mode and loads suppliers. The static adapter state (UF and the
		// multiples hash) must be set before any product adapter is built.
		apresentarListaFornecedor(true);
		preencherListaFornecedores();
		ProdutoSimpleAdapter.setUF(ufProdutos);
		ProdutoSimpleAdapter.inicializaHashProdutosComMultiplosRegistros();
		// The sold-products hash, draft order number and commercial discount are only needed when
		// editing an order.
		if (chamadoPelaTelaPedido)
		{
			ProdutoSimpleAdapter.inicializaHashProdutosVendidos();
			numeroPedido = RepositorioRascunhoPedido.instance().retornarNumeroPedido();
			
			// Os descontos comerciais serão considerados na apresentação dos preços.
			if (Parametros.Pedido_ApresentarDescontoComercialPorItem){
				String prazoPedido = RepositorioRascunhoPedido.instance().retornarPrazoRascunho();
				descontoComercial = RepositorioPrazo.instance().consultarDescontoComercialCliente(codigoCliente, prazoPedido);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Records this class as the activity in front, in a shared static.
		Constantes.activityAberta = this.getClass();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears the static adapter hashes filled in onCreate so they do not outlive this screen.
		ProdutoSimpleAdapter.destroiHashs();
		esconderToast();		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back inside a selected supplier returns to the supplier list and consumes the key. In
		// any other case the activity finishes, and false is still returned.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			String tabCorrente = thAbas.getCurrentTabTag();
			if (tabCorrente.equals(ID_TAB_FORNECEDOR)){
				if (codigoFornecedorSelecionado != null){
					codigoFornecedorSelecionado = null;
					apresentarListaFornecedor(true);
					return true;
				}
				else{
					this.finish();
				}
			}
			else{
				this.finish();
			}
		}
		return false;
    }
	
	private void apresentaTecladoVirtual(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(etFiltroNome, InputMethodManager.SHOW_IMPLICIT);		
	}
	
	private void escondeTecladoVirtual(){
		// The window token comes from the tab host, so nothing is done before it exists.
		if (thAbas != null){
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(thAbas.getApplicationWindowToken(), 0);
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// From an order the first item is the flex action, labelled margin or negotiation
		// according to Produto_CalcularMargem; otherwise it opens state selection. "Reordenar
		// Lista" is always added, in second position.
		if (this.chamadoPelaTelaPedido){
			if (Parametros.Produto_CalcularMargem){
				menu.add(MENU_ESTADO,MENU_FLEX,0,"Calcular Margem").setIcon(R.drawable.calcular_flex);
			}
			else{
				menu.add(MENU_ESTADO,MENU_FLEX,0,"Calcular Negociação").setIcon(R.drawable.calcular_flex);
			}
		}
		else{
			menu.add(MENU_ESTADO,MENU_ESTADO,0,"Selecionar Tabela").setIcon(R.drawable.escolher_estado);
		}
		menu.add(MENU_ESTADO,MENU_REORDENAR_FORNECEDORES,1,"Reordenar Lista").setIcon(R.drawable.reordenar);
	    
	    return true;
	}
	
	private void esconderToast(){
		if (toast != null){
			toast.cancel();
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item){		
		switch (item.getItemId()) {
			case MENU_FLEX:
				// Produto_CalcularMargem picks the same toast as the label chosen in
				// onCreateOptionsMenu.
				if (Parametros.Produto_CalcularMargem){
					apresentarToastMargem();
				}
				else{
					apresentarToastFlex();					
				}
				return true;
			case MENU_ESTADO:
				// Opens the state spinner, whose listener then reloads the lists.
				sFiltroEstado.performClick();
				return true;
			case MENU_REORDENAR_FORNECEDORES:
				// Rebuilding the supplier list queries again, so the repository's ordering applies
				// afresh.
				preencherListaFornecedores();
				return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Switches the supplier tab between its two lists. Clearing the product adapter when going
	 * back keeps old products from reappearing before the next selection.
	 */
	private void apresentarListaFornecedor(boolean apresentar){
		if (apresentar){
			bFornecedor.setBackgroundResource(R.drawable.btn_default);
			bFornecedor.setText(NOME_PADRAO_MOSTRAR_MENU);
			lvFornecedores.setVisibility(View.VISIBLE);
			lvProdutosPorFornecedor.setVisibility(View.INVISIBLE);
			lvProdutosPorFornecedor.setAdapter(null);
		}
		else {
    		// Only the background changes here; the caller sets the button text to the supplier
    		// name first.
    		bFornecedor.setBackgroundResource(R.drawable.selector_voltar_fornecedor);
			lvFornecedores.setVisibility(View.INVISIBLE);
			lvProdutosPorFornecedor.setVisibility(View.VISIBLE);
		}		
	}
	
	private void preencherListaFornecedores(){		
		// The supplier query takes the product filter and stock toggle, so the supplier list and
		// its counts follow the same filters as the products.
		Cursor fornecedores = RepositorioFornecedor.instance().listarPorFiltro(filtroProduto, filtroEstoque);
		ArrayList<HashMap<String, String>> listaFornecedores = new ArrayList<HashMap<String,String>>();
		if(fornecedores != null){
			HashMap<String, String> item;
	        while (fornecedores.moveToNext())
	        {
	        	item = new HashMap<String, String>();
	            // Cursor columns: 1 name, 2 code, 3 favourite flag, 4 product count. The label
	            // reads as name followed by the count in brackets, for example "name (12)".
	            item.put("nomeComQuantidade", fornecedores.getString(1) + " (" + fornecedores.getString(4) + ")");
	            item.put(RepositorioFornecedor.COL_Codigo, fornecedores.getString(2));
	            item.put(RepositorioFornecedor.COL_Favorito, fornecedores.getString(3));
	            listaFornecedores.add(item);
	        }
	        fornecedores.close();
		}
		FornecedorSimpleAdapter listAdapter = new FornecedorSimpleAdapter
		(
            this, 
            listaFornecedores,
            R.layout.linhafornecedorproduto, 
            new String[] {
        			"nomeComQuantidade",
            		RepositorioFornecedor.COL_Codigo,
            		RepositorioFornecedor.COL_Favorito
            }, 
            new int[] {
	                R.id.tvNomeFornecedor_linhafornecedorproduto, 
	                R.id.tvCodigo_linhafornecedorproduto,
	                R.id.tvFavorito_linhafornecedorproduto
            }
        );

		lvFornecedores.setAdapter(listAdapter);
		lvFornecedores.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				esconderToast();
				return false;
			}
		});
		
		// Reads the supplier code from the row's code TextView and puts the name on the back
		// button. It then flips to product mode and loads that supplier's products.
		lvFornecedores.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				esconderToast();
				TextView tvCodigo = (TextView) view.findViewById(R.id.tvCodigo_linhafornecedorproduto);
				codigoFornecedorSelecionado = tvCodigo.getText().toString();
				
				TextView tvText = (TextView) view.findViewById(R.id.tvNomeFornecedor_linhafornecedorproduto);
				bFornecedor.setText(tvText.getText().toString());

				apresentarListaFornecedor(false);
				
				preencherListaProdutosPorFornecedor();
			}			
		});
		
		lvFornecedores.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
	}

	/**
	 * Sorts history suppliers by name, with null names first, then inserts the "all suppliers"
	 * entry at index 0 after sorting so it always stays on top.
	 */
	private void preencherFornecedoresHistorico(ArrayList<HashMap<String, String>> listaFornecedores){
		Collections.sort(listaFornecedores, new Comparator<HashMap<String, String>>(){
			@Override
			public int compare(HashMap<String, String> item1,
					HashMap<String, String> item2) {
				// Map keys are the string form of the row view ids, matching the from-keys given
				// to the adapter below.
				String nome1 = item1.get(String.valueOf(R.id.tvNome_linhaprodutohistorico_fornecedor)); 
				String nome2 = item2.get(String.valueOf(R.id.tvNome_linhaprodutohistorico_fornecedor));
				
				if(nome1 == null){
					return nome2 == null ? 0 : -1;
				}
				if(nome2 == null){
					return 1;
				}
				
				return nome1.compareTo(nome2);
			}
		});
		
		HashMap<String, String> itemLista = new HashMap<String, String>();
		itemLista.put(String.valueOf(R.id.tvCodigo_linhaprodutohistorico_fornecedor), "");
		itemLista.put(String.valueOf(R.id.tvNome_linhaprodutohistorico_fornecedor), "Todos os fornecedores");
		listaFornecedores.add(0, itemLista);
		
		SpinnerSimplesAdapter adapterFornecedorHistorico = new SpinnerSimplesAdapter(this, 
				listaFornecedores,
				 R.layout.linhaprodutohistorico_fornecedor, 
	            new String[] {
	            		String.valueOf(R.id.tvCodigo_linhaprodutohistorico_fornecedor),
	            		String.valueOf(R.id.tvNome_linhaprodutohistorico_fornecedor) 
	            }, 
	            new int[] {
		                R.id.tvCodigo_linhaprodutohistorico_fornecedor, 
		                R.id.tvNome_linhaprodutohistorico_fornecedor,
	            });
		
		sFornecedorHistorico.setAdapter(adapterFornecedorHistorico);
		sFornecedorHistorico.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			private boolean inicializacao = true;
			
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// Desconsiderar evento de seleção na primeira vez que o adapter estiver inicializando o spinner.
				if (inicializacao){
					inicializacao = false;
				}
				else {
					// A selection reads the hidden code column (empty for "all") and reloads the
					// history with false, so the spinner keeps its full list of suppliers.
					TextView tvCodigoFornecedor = (TextView) view.findViewById(R.id.tvCodigo_linhaprodutohistorico_fornecedor);
					fornecedorHistorico = tvCodigoFornecedor.getText().toString();
					preencherListaHistorico(false);			
				}
			}
			public void onNothingSelected(AdapterView<?> adapter) {}
		});

	}

	/**
	 * Builds the history headers and rows. The spinner is rebuilt only when the argument is true,
	 * which happens on the first load from onCreate.
	 */
	private void preencherListaHistorico(boolean tratarFornecedoresHistorico){		
		Calendar dataAtual = Calendar.getInstance();

		// Headers show the current month and the two before it. Calendar carries the year, so in
		// January the next ones are December and November. Each month name is cut to its first
		// three letters.
		String primeiroMes = DataUtil.formataData(dataAtual.getTime(), "MM");
		tvPrimeiroMes.setText(DataUtil.retornaNomeMes(Integer.valueOf(primeiroMes)).substring(0,3));
		dataAtual.add(Calendar.MONTH, -1);
		
		String segundoMes = DataUtil.formataData(dataAtual.getTime(), "MM");
		tvSegundoMes.setText(DataUtil.retornaNomeMes(Integer.valueOf(segundoMes)).substring(0,3));
		dataAtual.add(Calendar.MONTH, -1);
		
		String terceiroMes = DataUtil.formataData(dataAtual.getTime(), "MM");
		tvTerceiroMes.setText(DataUtil.retornaNomeMes(Integer.valueOf(terceiroMes)).substring(0,3));
	
		// The history query needs the second database attached, and the same name is detached once
		// the cursor is closed.
		Repositorio.attach("Argos.db3","ArgosPedidos.db3", "/data/data/raldetec.argos/databases/");
		Cursor histProdutos = RepositorioProduto.instance().listarHistoricoProdutos(fornecedorHistorico);
		ArrayList<HashMap<String, String>> listaHistorico = new ArrayList<HashMap<String,String>>(),
				listaFornecedores = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> item;
		HashMap<String, Boolean> fornecedoresExibidos = new HashMap<String, Boolean>();		
		if(histProdutos != null){
	        while (histProdutos.moveToNext())
	        {
	        	item = new HashMap<String, String>();
	            // Columns 0–5 fill the row: product code, name, three monthly figures, total.
	            // Columns 6–7 are the supplier code and name.
	            item.put(String.valueOf(R.id.tvCodigoProduto_linhaprodutohistorico), histProdutos.getString(0));
	            item.put(String.valueOf(R.id.tvProduto_linhaprodutohistorico), histProdutos.getString(1));
	            item.put(String.valueOf(R.id.tvPrimeiroMes_linhaprodutohistorico), histProdutos.getString(2));
	            item.put(String.valueOf(R.id.tvSegundoMes_linhaprodutohistorico), histProdutos.getString(3));
	            item.put(String.valueOf(R.id.tvTerceiroMes_linhaprodutohistorico), histProdutos.getString(4));
	            item.put(String.valueOf(R.id.tvTotal_linhaprodutohistorico), histProdutos.getString(5));
	            listaHistorico.add(item);
	            
	            //Preencher o spinner dos fornecedores pertinentes a lista de históricos
	            if (tratarFornecedoresHistorico && !fornecedoresExibidos.containsKey(histProdutos.getString(6))){
	            	fornecedoresExibidos.put(histProdutos.getString(6), true);
	            	item = new HashMap<String, String>();
	            	item.put(String.valueOf(R.id.tvCodigo_linhaprodutohistorico_fornecedor), histProdutos.getString(6));
	            	item.put(String.valueOf(R.id.tvNome_linhaprodutohistorico_fornecedor), histProdutos.getString(7));
	            	listaFornecedores.add(item);
	            }
	        }
	        histProdutos.close();
		}

		Repositorio.detach("Argos.db3"); 
		
		if (tratarFornecedoresHistorico){
			preencherFornecedoresHistorico(listaFornecedores);
		}
		
		SimpleAdapter listAdapter = new SimpleAdapter
        (
            this, 
            listaHistorico,
            R.layout.linhaprodutohistorico, 
            new String[] {
            		String.valueOf(R.id.tvCodigoProduto_linhaprodutohistorico),
            		String.valueOf(R.id.tvProduto_linhaprodutohistorico),
            		String.valueOf(R.id.tvPrimeiroMes_linhaprodutohistorico),
            		String.valueOf(R.id.tvSegundoMes_linhaprodutohistorico),
            		String.valueOf(R.id.tvTerceiroMes_linhaprodutohistorico),
            		String.valueOf(R.id.tvTotal_linhaprodutohistorico),
            }, 
            new int[] {
	                R.id.tvCodigoProduto_linhaprodutohistorico, 
	                R.id.tvProduto_linhaprodutohistorico,
	                R.id.tvPrimeiroMes_linhaprodutohistorico,
	                R.id.tvSegundoMes_linhaprodutohistorico,
	                R.id.tvTerceiroMes_linhaprodutohistorico,
	                R.id.tvTotal_linhaprodutohistorico
            }
        );

		lvHistoricoProdutos.setAdapter(listAdapter);
		lvHistoricoProdutos.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				esconderToast(); 
				return false;
			}
		});
		
		lvHistoricoProdutos.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Clicking a history row reloads the product by code for the current table,
				// instead of reading prices from the history row.
				TextView tvCodigoProduto = (TextView) view.findViewById(R.id.tvCodigoProduto_linhaprodutohistorico);
				String codigoProdutoSelecionado = tvCodigoProduto.getText().toString();
				cliqueHistoricoProduto(codigoProdutoSelecionado);
			}
		});
		
		lvHistoricoProdutos.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Long press copies the product name into the name search and switches to tab
					// 1 ("Por nome"). The text watcher then runs the search.
					TextView tvProduto = (TextView) view.findViewById(R.id.tvProduto_linhaprodutohistorico);
					etFiltroNome.setText(tvProduto.getText().toString());
					thAbas.setCurrentTab(1);
				 // Returning true consumes the long press so the normal click does not also fire.
				 return true;
			}
		});
	}

	
	private void preencherListaProdutosPorFornecedor(){
		RepositorioTabelaPreco.instance().quantidadeTabelas();
		// Rows come from the supplier query using codigoFornecedorSelecionado; the shared builder
		// handles both tabs.
		ArrayList<HashMap<String, String>> listaProdutos = preencherHashProdutos(AbaEnum.FORNECEDOR);			
		HashMap<Integer, String> hashTabela = RepositorioTabelaPreco.instance().retornarHashTabelaPreco();
		scaProdutos = new ProdutoSimpleAdapter
        (
            this, 
            listaProdutos,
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
            }, false, this.chamadoPelaTelaPedido ? idTabela : 0, hashTabela
        );

		lvProdutosPorFornecedor.setAdapter(scaProdutos);	
		lvProdutosPorFornecedor.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				esconderToast();
				return false;
			}
		});
		
		lvProdutosPorFornecedor.setOnItemClickListener(new OnItemClickListener(){
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{	
				// The click goes to cliqueProduto, which reads the values from the row's views.
				TabelaPrecos.this.cliqueProduto(view);
			}
		});
		lvProdutosPorFornecedor.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) 
			{
				return false;
			}
		});
	}
	
	private void preencherListaProdutosPorNome(){
		// Searches only with at least 2 characters in search by parts, or 1 in the other mode. For
		// example "a" by parts leaves the previous results in place, while "ab" runs the query.
		if ((etFiltroNome.getText().length() >= 2 && buscaTextualPorPartes) ||
		   (etFiltroNome.getText().length() >= 1 && !buscaTextualPorPartes)) {
			HashMap<Integer, String> hashTabela = RepositorioTabelaPreco.instance().retornarHashTabelaPreco();
			ArrayList<HashMap<String, String>> listaProdutos = preencherHashProdutos(AbaEnum.NOME);			
			scaProdutos = new ProdutoSimpleAdapter
	        (
	            this, 
	            listaProdutos,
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
	            }, true, this.chamadoPelaTelaPedido ? idTabela : 0, hashTabela
	        );
	
		    lvProdutosPorNome.setAdapter(scaProdutos);
		    lvProdutosPorNome.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					esconderToast();
					return false;
				}
			});
			
			lvProdutosPorNome.setOnItemClickListener(new OnItemClickListener(){
				
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) 
				{
					esconderToast();
					// Same click path as the supplier tab; scaProdutos now refers to this tab's
					// adapter.
					TabelaPrecos.this.cliqueProduto(view);
				}
			});
		}
	}
	
	private void cliqueHistoricoProduto(String codigoProduto){
		// Only the first row is used. With no matching row nothing opens, and the empty initial
		// values are never sent.
		Cursor produtos = RepositorioProduto.instance().retornarProdutoPorTabela_e_Codigo(codigoProduto, idTabela);
		String codigoProdutoSelecionado = "",
			   codigoApresentacaoSelecionado = "",
			   unidadeProduto = "",
			   quantidadeDescontoProduto = "",
			   precoSelecionado = "",
			   precoReferencia = "",
			   multiploObrigatorio = "";
		
		if(produtos != null){
	        if (produtos.moveToFirst())
	        {
	            codigoProdutoSelecionado = codigoProduto;
	            // Cursor columns: 1 presentation code, 2 unit, 3 discount quantity, 4 price for
	            // this table, 5 reference price, 7 mandatory multiple.
	            codigoApresentacaoSelecionado = produtos.getString(1);
	            unidadeProduto = produtos.getString(2);
	            quantidadeDescontoProduto = produtos.getString(3);
	            precoSelecionado = produtos.getString(4);
	            precoReferencia = produtos.getString(5);
	        	multiploObrigatorio = produtos.getString(7);
	        	abrirProximaTela(codigoProdutoSelecionado, 
						  codigoApresentacaoSelecionado, 
						  quantidadeDescontoProduto,
						  precoSelecionado,
						  precoReferencia, 
						  unidadeProduto,
						  multiploObrigatorio);
				
	        }
	        produtos.close();
		}
	}
	
	private void cliqueProduto(View view){
		// Stores the clicked row view in the adapter's static state before the next screen opens.
		ProdutoSimpleAdapter.setUltimoViewClicado(view);
		TextView tvPreco;
		String codigoProdutoSelecionado = "",
			   codigoApresentacaoSelecionado = "",
			   unidadeProduto = "",
			   quantidadeDescontoProduto = "",
			   precoSelecionado = "",
			   precoReferencia = null,
			   multiploObrigatorio = "";
	
		TextView tvCodigoProduto = (TextView) view.findViewById(R.id.tvCodigoProduto_linhaproduto);
		codigoProdutoSelecionado = tvCodigoProduto.getText().toString();
		
		TextView tvCodigoApresentacao = (TextView) view.findViewById(R.id.tvCodigoApresentacao_linhaproduto);
		codigoApresentacaoSelecionado = tvCodigoApresentacao.getText().toString();
		
		TextView tvQuantidade = (TextView) view.findViewById(R.id.tvQuantidadeDescontoProduto_linhaproduto);
		quantidadeDescontoProduto = tvQuantidade.getText().toString();
		
		TextView tvUnidade = (TextView) view.findViewById(R.id.tvUnidadeProduto_linhaproduto);
		unidadeProduto = tvUnidade.getText().toString();
		
		// tvPreco first reads the mandatory-multiple view; the switch then points it at the price
		// column of idTabela, which onCreate kept within 1 to 6.
		tvPreco = (TextView) view.findViewById(R.id.tvMultiploObrigatorio_linhaproduto);
		multiploObrigatorio = tvPreco.getText().toString();
		
		switch (idTabela)
		{
			case 1: tvPreco = (TextView) view.findViewById(R.id.tvPrecoTabela1Produto_linhaproduto);
					break;
			case 2: tvPreco = (TextView) view.findViewById(R.id.tvPrecoTabela2Produto_linhaproduto);
					break;
			case 3: tvPreco = (TextView) view.findViewById(R.id.tvPrecoTabela3Produto_linhaproduto);
					break;
			case 4: tvPreco = (TextView) view.findViewById(R.id.tvPrecoTabela4Produto_linhaproduto);
					break;
			case 5: tvPreco = (TextView) view.findViewById(R.id.tvPrecoTabela5Produto_linhaproduto);
					break;
			case 6: tvPreco = (TextView) view.findViewById(R.id.tvPrecoTabela6Produto_linhaproduto);
					break;
		}
		precoSelecionado = tvPreco.getText().toString();
		
		// The reference price stays null if the row has no such view, and null is forwarded as
		// PRECO_REFERENCIA.
		tvPreco = (TextView) view.findViewById(R.id.tvPrecoReferencia_linhaproduto);
		if (tvPreco != null && tvPreco.getText() != null){
			precoReferencia = tvPreco.getText().toString();
		}
		
		abrirProximaTela(codigoProdutoSelecionado, 
						  codigoApresentacaoSelecionado, 
						  quantidadeDescontoProduto,
						  precoSelecionado,
						  precoReferencia, 
						  unidadeProduto,
						  multiploObrigatorio);
	}
	
	/**
	 * Decides where a chosen product goes. Within an order the checks run in order: stock block,
	 * maximum item count, campaign link, already in draft (edit) or new item. Outside an order it
	 * opens the product details.
	 */
	private void abrirProximaTela(String codigoProdutoSelecionado, String codigoApresentacaoSelecionado,
								  String quantidadeDescontoProduto, String precoSelecionado, String precoReferencia, String unidadeProduto, String multiploObrigatorio){
		int idItemPedido = 0;		
		double estoque;
		if (this.chamadoPelaTelaPedido)
		{
			int itensCarrinho = 0;
			estoque = RepositorioProduto.instance().saldoEstoqueProduto(codigoProdutoSelecionado,codigoApresentacaoSelecionado,ufProdutos);
			// When the blocking parameter is on, zero or negative stock shows the dialog and stops
			// the flow.
			if (Parametros.Pedido_BloquearVendaEstoqueZerado && estoque <= 0)
			{
				showDialog(DIALOG_PRODUTO_ESTOQUE_ZERADO);
			}
			else
			{
				Cursor cursorTotalItens = RepositorioRascunhoPedidoItens.instance().listarItensRascunhoPedido(); 
				if(cursorTotalItens != null){
			        // The cart count is the draft item rows; an empty cursor leaves it at 0.
			        if (cursorTotalItens.moveToFirst())
			        {
			        	itensCarrinho = cursorTotalItens.getCount();
			        }
			        cursorTotalItens.close();
				}
		        // A maximum of 0 means no limit. For example, with a maximum of 30 and 30 items,
		        // the dialog shows and nothing opens.
		        if (Parametros.Pedido_MaximoItens != 0 && itensCarrinho >= Parametros.Pedido_MaximoItens)
		        {
		        	showDialog(DIALOG_MAXIMOITENS);
		        }
		        else
		        {
					if (Parametros.Pedido_ModoPromotor == true)
					{
					}
					else
					{
						// A non-negative id means the product is already in the draft; campaign
						// items cannot be reopened from here.
						idItemPedido = RepositorioRascunhoPedidoItens.instance().retornaIdProdutoNoRascunho(codigoProdutoSelecionado);
						if (idItemPedido >= 0 && RepositorioRascunhoPedidoItens.instance().produtoPertenceCampanha(idItemPedido))
						{
							Toast.makeText(this, "O produto selecionado está vinculado a uma campanha" , Toast.LENGTH_SHORT).show();				
						}
						else
						{
							if (idItemPedido >= 0)
							{
								Toast.makeText(getApplicationContext(), "Produto já cadastrado no pedido", Toast.LENGTH_SHORT).show();
								
								// Editing an existing item sends only its position and context.
								// The product data and prices come from the draft, so
								// UTILIZAR_PRECOS is false.
								setParametroBoolean("ALTERACAO_ITEM", true);
								setParametroString("UF_PRODUTOS", ufProdutos);
								setParametroBoolean("UTILIZAR_PRECOS", false);
								setParametroString("CODIGO_CLIENTE", codigoCliente);
								setParametroInt("POSICAO_ITEM", idItemPedido);
								comecarNovaActivity(ManterItem.class, false);							
							}
							else
							{
								// A new item carries every value read from the row, plus stock as
								// text and the default table for ManterItem.
								setParametroBoolean("ALTERACAO_ITEM", false);
								setParametroString("UF_PRODUTOS", ufProdutos);
								setParametroBoolean("UTILIZAR_PRECOS", utilizarPrecosItens);
								setParametroString("CODIGO_CLIENTE", codigoCliente);
								setParametroInt("POSICAO_ITEM", 0);
								
								setParametroString("CODIGO_PRODUTO", codigoProdutoSelecionado);
								setParametroString("CODIGO_APRESENTACAO", codigoApresentacaoSelecionado);
								setParametroString("MULTIPLO_OBRIGATORIO", multiploObrigatorio);
								setParametroString("QUANTIDADE", quantidadeDescontoProduto);
								
								setParametroString("UNIDADE", unidadeProduto);
								setParametroString("PRECO", precoSelecionado);
								setParametroString("ESTOQUE",estoque+"");
								setParametroString("PRECO_REFERENCIA", precoReferencia);
								setParametroBoolean("ATUALIZAR_PRECOS", atualizarPrecosItens);
								setParametroInt("TABELA_DEFAULT", idTabela);
								comecarNovaActivity(ManterItem.class, false);						
							}	
						}
					} 
		        }
			}
		}
		else
		{
			// Outside an order, only the state and product identity are needed for the details
			// screen.
			setParametroString("UF_PRODUTOS", ufProdutos);
			setParametroString("CODIGO_PRODUTO", codigoProdutoSelecionado);
			setParametroString("CODIGO_APRESENTACAO", codigoApresentacaoSelecionado);
			setParametroString("MULTIPLO_OBRIGATORIO", multiploObrigatorio);
			comecarNovaActivity(DetalhesProduto.class, false);
		}			
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// The zero-stock and duplicate dialogs can be dismissed with back; the maximum-items
		// dialog cannot and must be closed with its button.
		switch (id) 
		{
			case DIALOG_PRODUTO_ESTOQUE_ZERADO:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setMessage("Este produto não possui estoque")
				       .setCancelable(true)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				       {
				           public void onClick(final DialogInterface dialog, final int id) 
				           {
				                dialog.dismiss();
				           }
				       });
				AlertDialog alert2 = builder2.create();
				return alert2;

			case DIALOG_PRODUTO_DUPLICADO:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Este produto já está no pedido atual")
				       .setCancelable(true)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				       {
				           public void onClick(final DialogInterface dialog, final int id) 
				           {
				                dialog.dismiss();
				           }
				       });
				AlertDialog alert = builder.create();
				return alert;
			
			case DIALOG_MAXIMOITENS:
				AlertDialog.Builder builderMaximoItens = new AlertDialog.Builder(this);
				
				// The message reads Pedido_MaximoItens when the dialog is first created.
				builderMaximoItens.setMessage("A quantidade máxima de Itens permitida por Pedido é: " + Parametros.Pedido_MaximoItens + ".")
				       .setCancelable(false)
				       .setPositiveButton("OK", new DialogInterface.OnClickListener() 
				       {
				           public void onClick(final DialogInterface dialog, final int id) 
				           {
				                dialog.cancel();
				           }
				       });
				
				AlertDialog alertMaximoItens = builderMaximoItens.create();
				return alertMaximoItens;
		}
		return null;
	}

	
	/**
	 * Shows the draft's partial total and its negotiation (flex) amount with a percentage. Null
	 * sums from the repository count as zero.
	 */
	private void apresentarToastFlex()
	{
		String precoParcial;
		String flexParcial;
		if (numeroPedido != null && numeroPedido.length() >= 8)
		{
			String consultaFlexItensPedido = RepositorioRascunhoPedidoItens.instance().consultarValorPedidoRascunho(numeroPedido, 0);
			if (consultaFlexItensPedido == null){
				precoParcial = "0";
			}
			else{
				precoParcial = consultaFlexItensPedido;
			}
			
			BigDecimal vendaParcialBigDecimal = new BigDecimal(precoParcial).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
			
			String consultaPrecoItensPedido = RepositorioRascunhoPedidoItens.instance().consultarFlexPedidoRascunho(numeroPedido, 0);
			if (consultaPrecoItensPedido == null){
				flexParcial = "0";
			}
			else{
				flexParcial = consultaPrecoItensPedido;
			}
			
			BigDecimal flexParcialBigDecimal = new BigDecimal(flexParcial).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
			
			BigDecimal valorPercentualFlex;
			
			// The percentage is flex divided by sale minus flex. For example, a sale of 110 with
			// flex 10 gives 10 × 100 / 100 = 10%. A zero sale sets both values to zero to avoid
			// dividing by zero.
			if (vendaParcialBigDecimal.compareTo(zero)!=0)
			{
				valorPercentualFlex = flexParcialBigDecimal.multiply(cem).setScale(Util.casasDecimaisOperacao(),BigDecimal.ROUND_DOWN).divide(vendaParcialBigDecimal.add(flexParcialBigDecimal.negate()),Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
			}
			else
			{
				flexParcialBigDecimal = zero;
				valorPercentualFlex = zero;
			}
			
			String toastString = "Parcial: R$ " +  Formatador.formataValor(vendaParcialBigDecimal.toString());
			toastString += "\nNegociação (" + Formatador.formataValor(valorPercentualFlex.toString()) +  "%): " + "R$ " +  Formatador.formataValor(flexParcialBigDecimal.toString());
			
			// The toast is kept in the field so that touches and tab changes can cancel it through
			// esconderToast.
			toast = Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	
	/**
	 * Shows the draft's partial total and its margin against the reference total, using the same
	 * zero handling as the flex toast.
	 */
	private void apresentarToastMargem()
	{
		String precoParcial;
		String precoReferenciaParcial;
		if (numeroPedido != null && numeroPedido.length() >= 8)
		{
			String consultaFlexItensPedido = RepositorioRascunhoPedidoItens.instance().consultarValorPedidoRascunho(numeroPedido, 0);
			if (consultaFlexItensPedido == null){
				precoParcial = "0";
			}
			else{
				precoParcial = consultaFlexItensPedido;
			}
			
			BigDecimal vendaParcialBigDecimal = new BigDecimal(precoParcial).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
			
			String consultaPrecoItensPedido = RepositorioRascunhoPedidoItens.instance().consultarValorReferenciaPedidoRascunho(numeroPedido, 0);
			if (consultaPrecoItensPedido == null){
				precoReferenciaParcial = "0";
			}
			else{
				precoReferenciaParcial = consultaPrecoItensPedido;
			}
			
			BigDecimal valorReferenciaParcialBigDecimal = new BigDecimal(precoReferenciaParcial).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
			
			BigDecimal valorPercentualMargem;
			
			if (vendaParcialBigDecimal.compareTo(zero)!=0)
			{
				// Margin is 100 × (1 − reference / sale). The ratio uses twice the scale before
				// rounding down. For example, a reference of 80 and a sale of 100 give 100 × 0.2 =
				// 20%.
				valorPercentualMargem = cem.multiply(um.subtract(valorReferenciaParcialBigDecimal.divide(vendaParcialBigDecimal, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN))).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
			}
			else{
				valorPercentualMargem = zero;
			}
			
			String toastString = "Parcial: R$ " +  Formatador.formataValor(vendaParcialBigDecimal.toString());
			toastString += "\nMargem: " + Formatador.formataValor(valorPercentualMargem.toString()) +  "%";
			toast = Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Turns one product cursor into adapter rows. The query depends on the tab, but both tabs
	 * apply the same filters, table, stock toggle and state.
	 */
	private ArrayList<HashMap<String, String>> preencherHashProdutos(AbaEnum abaCorrente){
		Cursor produtos = null; 
		ArrayList<HashMap<String, String>> listaProdutos = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> item;
		
		if (abaCorrente == AbaEnum.FORNECEDOR){
			produtos = RepositorioProduto.instance().listarPorFornecedor_e_Filtro(
					codigoFornecedorSelecionado, filtroProduto, idTabela, filtroEstoque, ufProdutos);
		}
		else if (abaCorrente == AbaEnum.NOME){
			produtos = RepositorioProduto.instance().filtrarPorDescricao_ou_Codigo(
					etFiltroNome.getText().toString(), filtroProduto, idTabela, filtroEstoque, buscaTextualPorPartes, ufProdutos);
		}
		
		if (produtos != null){
			String quantidadeDescontoProduto;
	        while (produtos.moveToNext())
	        {
	            item = new HashMap<String, String>();
	            // Column 17 is only used for the "[#…]" tag in the description. With fractional
	            // quantities it is rescaled, so with 2 decimals "12" shows as "12.00".
	            quantidadeDescontoProduto = produtos.getString(17);
	            if (Parametros.Pedido_PermitirQuantidadeFracionada && quantidadeDescontoProduto != null && quantidadeDescontoProduto.length() > 0){
	            	quantidadeDescontoProduto = bigDecimal(quantidadeDescontoProduto).toString();
	            }
	            // The description reads code, then name, then the tag, for example "123 - name
	            // [#12]".
	            item.put(RepositorioProduto.COL_DescricaoProduto, produtos.getString(3) + " - " + produtos.getString(1) + " [#" + quantidadeDescontoProduto + "]");
	            item.put(RepositorioProduto.COL_CategoriaProduto, produtos.getString(2));
	            item.put(RepositorioProduto.COL_Produto, produtos.getString(3));
	            // Columns 4–9 are the six table prices; each one goes through the commercial
	            // discount before display.
	            item.put(RepositorioProduto.COL_PrecoTabela1, calcularDescontoComercial(produtos.getString(4)));
	            item.put(RepositorioProduto.COL_PrecoTabela2, calcularDescontoComercial(produtos.getString(5)));
	            item.put(RepositorioProduto.COL_PrecoTabela3, calcularDescontoComercial(produtos.getString(6)));
	            item.put(RepositorioProduto.COL_PrecoTabela4, calcularDescontoComercial(produtos.getString(7)));
	            item.put(RepositorioProduto.COL_PrecoTabela5, calcularDescontoComercial(produtos.getString(8)));
	            item.put(RepositorioProduto.COL_PrecoTabela6, calcularDescontoComercial(produtos.getString(9)));
	            item.put(RepositorioProduto.COL_UnidadeProduto, produtos.getString(10));
	            item.put(RepositorioProduto.COL_QuantidadeDescontoProduto, produtos.getString(11));
	            item.put(RepositorioProduto.COL_PorcentagemDescontoProduto, produtos.getString(12));
	            item.put(RepositorioProduto.COL_NomeFornecedor, produtos.getString(13));
	            item.put(RepositorioProduto.COL_PorcentagemDescontoAutomatico, produtos.getString(14));
	            // The margin key is set only when margins are enabled and retornarMargem returns a
	            // value; otherwise the row has no margin entry.
	            if (Parametros.Produto_CalcularMargem)
	            {
	            	String resultadoCalculoMargem = retornarMargem(produtos.getString(15),
	            			   					           		   produtos.getString(4),
	            			   					           		   produtos.getString(5),
	            			   					           		   produtos.getString(6),
	            			   					           		   produtos.getString(7),
	            			   					           		   produtos.getString(8),
	            			   					           		   produtos.getString(9));
	            	
	            	if (resultadoCalculoMargem != null)
	            	{
	            		item.put(RepositorioProduto.COL_PrecoReferencia + "Margem", resultadoCalculoMargem);
	            	}
	            }
	            // Column 15 is the reference price, also used as the margin input; 16 is the
	            // presentation code and 18 the mandatory multiple.
	            item.put(RepositorioProduto.COL_PrecoReferencia, produtos.getString(15));
	            item.put(RepositorioProduto.COL_CodigoApresentacao, produtos.getString(16));
	            item.put(RepositorioProduto.COL_MultiploObrigatorio, produtos.getString(18));
	            listaProdutos.add(item);
	        }
	        produtos.close();
		}
		return listaProdutos;
	}
	
	/**
	 * Computes the margin of the reference price against the undiscounted price of idTabela,
	 * falling back to table 1. It returns a formatted string, or null when the table price is
	 * zero.
	 */
	private String retornarMargem(String valorPrecoPedido, String precoTabela1, String precoTabela2, String precoTabela3, String precoTabela4, String precoTabela5, String precoTabela6)
	{
		// These locals hide the fields of the same names but hold the same values at the same
		// scale.
		BigDecimal um = bigDecimal("1");
		BigDecimal cem = bigDecimal("100");
		
		BigDecimal precoReferencia = bigDecimal(valorPrecoPedido);
		BigDecimal precoTabela = null;
		
		switch (idTabela)
		{
			case 1:		precoTabela = bigDecimal(precoTabela1);
						break;
			case 2:		precoTabela = bigDecimal(precoTabela2);
						break;
			case 3:		precoTabela = bigDecimal(precoTabela3);
						break;
			case 4:		precoTabela = bigDecimal(precoTabela4);
						break;
			case 5:		precoTabela = bigDecimal(precoTabela5);
						break;
			case 6:		precoTabela = bigDecimal(precoTabela6);
						break;
			default: 	precoTabela = bigDecimal(precoTabela1);
		}
		
		String resultadoMargem = null;
		if (precoReferencia != null && precoTabela != null && precoTabela.compareTo(BigDecimal.ZERO) != 0)
		{
			// Same formula as the margin toast: a reference of 75 on a table price of 100 gives
			// 100 × (1 − 0.75) = 25.
			resultadoMargem = Formatador.formataValor(cem.multiply(um.subtract(precoReferencia.divide(precoTabela, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN))).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).toString());	
		}
		return resultadoMargem;
	}
		
	/**
	 * Parses a decimal string and truncates it to the operation scale, rounding down.
	 */
	private static BigDecimal bigDecimal(String valor)
	{
		return new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
	}
	

	/**
	 * Applies the client's commercial discount to a price, using HALF_UP rounding, while the rest
	 * of the file rounds down. With no discount the input string is returned as it came in.
	 */
	public String calcularDescontoComercial(String precoTabela) {

		if (descontoComercial != null && !descontoComercial.equals(""))
		{
			BigDecimal um = new BigDecimal("1").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);
			BigDecimal cem = new BigDecimal("100").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);
			
			BigDecimal tabelaPreco = new BigDecimal(precoTabela).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);
			
			// The factor is 1 − discount / 100. For example, a discount of 5 gives 0.95, so a
			// price of 200 becomes 190.
			BigDecimal fatorDesconto = um.subtract((new BigDecimal(descontoComercial).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP).divide(cem, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_HALF_UP))).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);
			precoTabela = tabelaPreco.multiply(fatorDesconto).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP).toString();
		}
		return precoTabela;
	}
	
	/**
	 * Selects which cursor preencherHashProdutos runs; HISTORICO is not handled there and would
	 * leave the list empty.
	 */
	private enum AbaEnum { FORNECEDOR, NOME, HISTORICO};
    
	
}
