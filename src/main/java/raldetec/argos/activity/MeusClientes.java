/*
 * Lists clients in two tabs: a search by text and by city or district, and a drill-down through
 * client reports of up to three levels. Search changes rebuild the search list through
 * preencherListaClientesPesquisa. Report clicks move nivelAtual forward and record each chosen
 * name, then load either the next report level or that report's clients; the report button moves
 * back one level. Both client lists share the scaClientes field, which the static
 * cursor-to-adapter helper fills. A client click is routed by the caller: to the order screen
 * after a draft check, back to the agenda with the search state saved in static fields, or to
 * client details.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import raldetec.argos.R;
import raldetec.argos.adapter.ClienteLocalSpinnerSimpleAdapter;
import raldetec.argos.adapter.ClienteRelatoriosSimpleAdapter;
import raldetec.argos.adapter.ClienteSimpleAdapter;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioLocal;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.bd.RepositorioRelatorios;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Parametros;

public class MeusClientes extends ArgosTabActivity{
	/**
	 * Dialog ids passed to showDialog in cliqueCliente and handled in onCreateDialog.
	 */
	public final static int DIALOG_CONDICOES_DIFERENTES    = 1;
    public final static int DIALOG_RASCUNHO_INCONSISTENTE = 2;
	
	//estados salvos
    public static String textoPesquisaAntigo = "";
    public static String cidadeSelecionadaAntigo = null; //null significa que não deve filtrar por campo cidade
    public static String bairroSelecionadoAntigo = null; //null significa que não deve filtrar por campo bairro
    /**
     * Written by cliqueCliente only when the caller is the agenda; onCreate reads it back in that
     * same case, after the list is filled.
     */
    public static int posicaoClienteAntigo = 0;
    /**
     * Spinner position saved beside the city and district, so the spinner and the filter values
     * are restored together.
     */
    public static int posicaoLocalAntigo = 0;
    
    /**
     * Tab tags compared in onTabChanged, onKeyDown and the client count.
     */
    private static final String ID_TAB_PESQUISA  = "tab_porPesquisa";
    private static final String ID_TAB_RELATORIO = "tab_porRelatorio";

	/**
	 * Used both as the item id and as the index in getItem, which works because it is the only
	 * item and equals 0.
	 */
	private static final int MENU_QTD_CLIENTES = 0;

    /**
     * Depth of the report drill-down: 0 is the report list, and reaching
     * qtdNiveisRelatorioSelecionado means clients are shown. It also indexes nomeBotaoRelatorio,
     * so indices 0 to 2 are used.
     */
    private int nivelAtual;
	/**
	 * Names picked at each level; an entry is set to null when stepping back, so the button text
	 * gets shorter.
	 */
	private String[] nomeBotaoRelatorio = new String[3];
	/**
	 * Level count taken from the tapped row of the top-level report list.
	 */
	private int qtdNiveisRelatorioSelecionado;
	/**
	 * 0 means no report is selected; onKeyDown checks for a value above 0 to decide whether back
	 * steps up a level.
	 */
	private int codigoRelatorioSelecionado;
	private TextView tvErroRelatorio;
	private ListView lvRelatorios, lvRelatoriosNivel1, lvRelatoriosNivel2, lvClientesRelatorio, lvClientesPesquisa;
	private EditText etFiltroPesquisa;
	/**
	 * Rebuilt on every fill and then attached to whichever client list asked for it.
	 */
	private ClienteSimpleAdapter scaClientes;
	private Spinner sFiltroLocais;
	private Button bRelatorios;
	private boolean chamadoPelaTelaPedido, chamadoPelaTelaAgenda;
	private TabHost thAbas;
	/**
	 * textoPesquisa null means no text filter. nomeClienteRascunho is read when the conditions
	 * dialog builds its message.
	 */
	private String textoPesquisa, cidadeSelecionada, bairroSelecionado, nomeClienteRascunho;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Must come before the findViewById calls below.
    	setContentView(R.layout.meusclientes);
    	
    	//verificar qual foi a tela anterior
    	chamadoPelaTelaPedido = getParametroBoolean("TELA_PEDIDO");    	
    	// These flags decide what a client click does; the order-screen flag is checked first.
    	chamadoPelaTelaAgenda = getParametroBoolean("TELA_AGENDA");
    	
    	//salvar referências
		lvRelatorios = (ListView) findViewById(R.id.lvRelatorios_meusclientes);
		lvRelatoriosNivel1 = (ListView) findViewById(R.id.lvRelatoriosNivel1_meusclientes);
		lvRelatoriosNivel2 = (ListView) findViewById(R.id.lvRelatoriosNivel2_meusclientes);
		lvClientesRelatorio = (ListView) findViewById(R.id.lvClientesPorRelatorio_meusclientes);
		lvClientesPesquisa = (ListView) findViewById(R.id.lvClientesPorPesquisa_meusclientes);
		etFiltroPesquisa = (EditText) findViewById(R.id.etFiltro_meusclientes);
		sFiltroLocais = (Spinner) findViewById(R.id.sLocais_meusclientes);
		bRelatorios = (Button) findViewById(R.id.bRelatorio_meusclientes);
		tvErroRelatorio = (TextView) findViewById(R.id.tvErroRelatorio_meusclientes);
		
		//preparar as abas
		thAbas = getTabHost();
		Resources r = getResources();
		thAbas.addTab(thAbas.newTabSpec(ID_TAB_PESQUISA)
				   .setIndicator("Por pesquisa", r.getDrawable(R.drawable.ic_tab_aba_procurar))
				   .setContent(R.id.rlFiltroPorPesquisa_meusclientes));
		thAbas.addTab(thAbas.newTabSpec(ID_TAB_RELATORIO)
				   .setIndicator("Por relatório",r.getDrawable(R.drawable.ic_tab_aba_fornecedor))
				   .setContent(R.id.rlListaRelatorio_meusclientes));
		//mostrar a lista de pesquisa somente na aba de pesquisa
		thAbas.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId){
				// The search list is hidden on the report tab.
				if(tabId.equals(ID_TAB_PESQUISA)){
					//por pesquisa
					if(lvClientesPesquisa != null) lvClientesPesquisa.setVisibility(View.VISIBLE);
				}else{
					//por relatório
					if(lvClientesPesquisa != null) lvClientesPesquisa.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		//preparar a representação visual para os locais
    	ArrayList<HashMap<String, String>> localLista = new ArrayList<HashMap<String, String>>();
    	// Each row's first column holds "CITY-DISTRICT". The first map is "all locations", with
    	// null city and district, so picking it clears both filters.
    	Cursor dadosLocal = RepositorioLocal.instance().listarLocais();
    	if(dadosLocal != null) {
    		HashMap<String, String> local;
    		
    		//primeira opção "todos os locais" (cidade=null, bairro=null)
    		local = new HashMap<String, String>();
    		// Keys match the from array of the adapter below; the middle key feeds the separator
    		// view, which here carries the label.
    		local.put("2131296855", null);
    		local.put("2131296847", "TODOS OS LOCAIS");
    		local.put("2131296848", null);
    		localLista.add(local);
    		
    		while(dadosLocal.moveToNext()) {
    			local = new HashMap<String, String>();
    			String cidadeBairro = dadosLocal.getString(0); //ex: "S.PAULO-TATUAPE"
    			if(cidadeBairro != null){
    				// "S.PAULO-TATUAPE" gives city "S.PAULO" and district "TATUAPE". A value with
    				// no hyphen gives one part, so no district and no separator. Rows with a null
    				// value are skipped.
    				String[] asCidadeBairro = cidadeBairro.split("-"); 
    				local.put("2131296855", asCidadeBairro[0].trim());
    				if(asCidadeBairro.length == 1) {
    					//local sem bairro
    					local.put("2131296847", null);
    					local.put("2131296848", null);
    				}else{
    					// The separator is shown only when a district exists.
    					local.put("2131296847", " - ");
    					local.put("2131296848", asCidadeBairro[1].trim());
    				}
    				localLista.add(local);
    			}
    		}
    		dadosLocal.close();
    	}
    	//criar o adapter
        ClienteLocalSpinnerSimpleAdapter scaLocal = new ClienteLocalSpinnerSimpleAdapter(this,
        		localLista,
				R.layout.linhalocal_cliente,
				new String[] { "2131296855", "2131296847", "2131296848" },
				new int[] { R.id.tvCidade_linhalocalcliente, R.id.tvAux_linhalocalcliente, R.id.tvBairro_linhalocalcliente }
		);
        sFiltroLocais.setAdapter(scaLocal);
		//capturar a opção selecionada
    	sFiltroLocais.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		// The spinner reports a selection when first laid out, not from the user. Skipping
    		// that first call avoids a second fill and keeps any city and district restored from
    		// the agenda.
    		private boolean inicializacao = true;
			@Override
			public void onItemSelected(AdapterView<?> adapter, View arg1, int posicao, long arg3) {
				if(inicializacao){
					inicializacao = false;					
				}else{			
					// Reads the chosen city and district from the adapter, then refilters the
					// search list.
					cidadeSelecionada = ((ClienteLocalSpinnerSimpleAdapter)adapter.getAdapter()).getCidade().trim();
					bairroSelecionado = ((ClienteLocalSpinnerSimpleAdapter)adapter.getAdapter()).getBairro().trim();
					preencherListaClientesPesquisa();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { /* nenhuma ação */ }
    	});
		
    	//restaurar o estado da tela anterior
		if(chamadoPelaTelaAgenda){
			// The text watcher is attached further down, so this setText starts no search;
			// textoPesquisa is copied directly and used by onCreate's own fill.
			textoPesquisa = textoPesquisaAntigo;
			etFiltroPesquisa.setText(textoPesquisa);
			// The resulting first selection event is skipped by the inicializacao flag; the filter
			// values come from the static fields on the next lines.
			sFiltroLocais.setSelection(posicaoLocalAntigo);
			cidadeSelecionada = cidadeSelecionadaAntigo;
			bairroSelecionado = bairroSelecionadoAntigo;
		}
		
		//tratar o campo texto para permitir limpeza com longclick ou seleção com click
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			// Above API 10 a long press clears the field, and returning false lets the default
			// long-press handling go on. On older versions the whole text is selected on focus and
			// on click.
			etFiltroPesquisa.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					etFiltroPesquisa.setText("");
					return false;
				}			
			});
		}else{
			etFiltroPesquisa.setSelectAllOnFocus(true);
			etFiltroPesquisa.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					etFiltroPesquisa.setSelection(0, etFiltroPesquisa.getText().toString().length());
				}				
			});
		}		
    	//filtro de texto da pesquisa
        etFiltroPesquisa.addTextChangedListener(new TextWatcher() {  
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A search starts only at two characters. Dropping below two clears textoPesquisa
				// once and reloads the unfiltered list; later edits under two do nothing. For
				// example, "A" does nothing, "AB" searches, and deleting back to "A" reloads
				// everything.
				if(etFiltroPesquisa.getText().length() >= 2){
					textoPesquisa = etFiltroPesquisa.getText().toString();
					preencherListaClientesPesquisa();
				}else if(textoPesquisa != null){
					textoPesquisa = null;
					preencherListaClientesPesquisa();
				}
			}
        });
        
        //botão relatório
        bRelatorios.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Steps back one level and forgets that level's name; at level 0 it clears the
				// selection, so onKeyDown stops stepping back. Nothing is reloaded: the list at
				// the lower level still holds its adapter, and ajustarAbaRelatorios shows it again
				// while clearing deeper lists.
				nivelAtual--;
				nomeBotaoRelatorio[nivelAtual] = null;
				if(nivelAtual == 0) codigoRelatorioSelecionado = 0;
				ajustarAbaRelatorios(nivelAtual);
			}        	
        });
        
        //tratar click no item de relatório (nivel 0)
        lvRelatorios.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int posicao, long id) {
				// The code and level count come from hidden row views that preencherListaRelatorio
				// filled from the row map.
				String codigo = ((TextView)view.findViewById(R.id.tvCodigo_linharelatoriocliente)).getText().toString();
				codigoRelatorioSelecionado = Integer.valueOf(codigo);
				String qtdNiveis = ((TextView)view.findViewById(R.id.tvNivel_linharelatoriocliente)).getText().toString();
				qtdNiveisRelatorioSelecionado = Integer.valueOf(qtdNiveis);
				nomeBotaoRelatorio[nivelAtual] = ((TextView)view.findViewById(R.id.tvNome_linharelatoriocliente)).getText().toString();				
				nivelAtual++;
				// For a one-level report nivelAtual becomes 1, equal to the count, so the report's
				// clients load. Passing -1 falls to the branch that shows the client list.
				if(nivelAtual < qtdNiveisRelatorioSelecionado){
					ajustarAbaRelatorios(nivelAtual);
					preencherListaRelatorio(null);
				}else{
					ajustarAbaRelatorios(-1);
					preencherListaClientesRelatorio(null);
				}
			}
        });
        //tratar click no item de relatório (nivel 1)
        lvRelatoriosNivel1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int posicao, long id) {
				// The tapped row's code becomes the parent code for the next query.
				String codigoPai = ((TextView)view.findViewById(R.id.tvCodigo_linharelatoriocliente)).getText().toString();
				nomeBotaoRelatorio[nivelAtual] = ((TextView)view.findViewById(R.id.tvNome_linharelatoriocliente)).getText().toString();
				nivelAtual++;
				if(nivelAtual < qtdNiveisRelatorioSelecionado){
					ajustarAbaRelatorios(nivelAtual);
					preencherListaRelatorio(codigoPai);
				}else{
					ajustarAbaRelatorios(-1);
					preencherListaClientesRelatorio(codigoPai);
				}
			}        	
        });
        //tratar click no item de relatório (nivel 2)
        lvRelatoriosNivel2.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			// Level 2 is the deepest report list, so a tap here always loads clients.
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int posicao, long id) {
				String codigoPai = ((TextView)view.findViewById(R.id.tvCodigo_linharelatoriocliente)).getText().toString();
				nomeBotaoRelatorio[nivelAtual] = ((TextView)view.findViewById(R.id.tvNome_linharelatoriocliente)).getText().toString();
				nivelAtual++;
				ajustarAbaRelatorios(-1);
				preencherListaClientesRelatorio(codigoPai);
			}        	
        });
        
        //tratar click no item de cliente
        lvClientesPesquisa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int posicao, long id) {
				cliqueCliente(view);
			}        	
        });
        lvClientesRelatorio.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int posicao, long id) {
				cliqueCliente(view);
			}        	
        });
        
        //preencher as listas
        ajustarAbaRelatorios(0);
        preencherListaClientesPesquisa();
        preencherListaRelatorio(null);
        
        //restaurar a posição do cliente (depois de preencher a lista para que ela possa se mover)
        if(chamadoPelaTelaAgenda && (lvClientesPesquisa != null)){        	 
        	// If the list has no child view yet, the offset stays 0 and the saved position is
        	// placed at the top.
        	int offset = 0;
        	View v = lvClientesPesquisa.getChildAt(0);
        	if(v != null) offset = v.getTop();
            lvClientesPesquisa.setSelectionFromTop(posicaoClienteAntigo, offset);
        }
	}
	/** tratamento do botão voltar do aparelho */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// On the report tab with a report selected, back runs the report button's step-back and
		// consumes the key; otherwise the screen finishes.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(thAbas.getCurrentTabTag().equals(ID_TAB_RELATORIO)){
				//por relatório
				if(codigoRelatorioSelecionado > 0){
					//se houver um relatório selecionado, fazer "voltar"
					bRelatorios.performClick();
					return true;
				}
				this.finish();
			}else{
				//por pesquisa
				this.finish();
			}
		}
		return false;
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		ClienteSimpleAdapter.destroiHash();
	}
	
	/** atualiza o botão e as listas da aba de relatórios conforme o nível (null indica erro) */
    private void ajustarAbaRelatorios(Integer nivel){
    	if(nivel == null){
    		//erro ao carregar o relatório
    		bRelatorios.setText("VOLTAR");
    		tvErroRelatorio.setVisibility(View.VISIBLE);
    		lvRelatorios.setVisibility(View.INVISIBLE);
    		lvRelatoriosNivel1.setVisibility(View.INVISIBLE);
    		lvRelatoriosNivel2.setVisibility(View.INVISIBLE);
    		lvClientesRelatorio.setVisibility(View.INVISIBLE);
    	}else{
    		tvErroRelatorio.setVisibility(View.INVISIBLE);
    		if(nivel == 0){
    			//primeiro nível do relatório
    			bRelatorios.setEnabled(false);
    			bRelatorios.setText("Selecione um relatório");
    			lvRelatorios.setVisibility(View.VISIBLE);
    			lvRelatoriosNivel1.setVisibility(View.INVISIBLE);
    			// Deeper lists lose their adapters, so stale rows from an earlier report cannot
    			// reappear.
    			lvRelatoriosNivel1.setAdapter(null);
    			lvRelatoriosNivel2.setVisibility(View.INVISIBLE);
    			lvRelatoriosNivel2.setAdapter(null);
    			lvClientesRelatorio.setVisibility(View.INVISIBLE);
    			lvClientesRelatorio.setAdapter(null);
        	}else{
        		//outros níveis do relatório
        		bRelatorios.setEnabled(true);
        		if(nomeBotaoRelatorio[2] != null)
        			bRelatorios.setText(nomeBotaoRelatorio[0] + " >\n" + nomeBotaoRelatorio[1] + " >\n" + nomeBotaoRelatorio[2]);
        		else if(nomeBotaoRelatorio[1] != null)
        			bRelatorios.setText(nomeBotaoRelatorio[0] + " >\n" + nomeBotaoRelatorio[1]);
        		else
        			bRelatorios.setText(nomeBotaoRelatorio[0]);
    			if(nivel == 1){
    				lvRelatorios.setVisibility(View.INVISIBLE);
            		lvRelatoriosNivel1.setVisibility(View.VISIBLE);
            		lvRelatoriosNivel2.setVisibility(View.INVISIBLE);
            		lvRelatoriosNivel2.setAdapter(null);
            		lvClientesRelatorio.setVisibility(View.INVISIBLE);
            		lvClientesRelatorio.setAdapter(null);
        		}else if(nivel == 2){
        			lvRelatorios.setVisibility(View.INVISIBLE);
            		lvRelatoriosNivel1.setVisibility(View.INVISIBLE);
            		lvRelatoriosNivel2.setVisibility(View.VISIBLE);
            		lvClientesRelatorio.setVisibility(View.INVISIBLE);
            		lvClientesRelatorio.setAdapter(null);
        		}else{
        			lvRelatorios.setVisibility(View.INVISIBLE);
            		lvRelatoriosNivel1.setVisibility(View.INVISIBLE);
            		lvRelatoriosNivel2.setVisibility(View.INVISIBLE);
            		lvClientesRelatorio.setVisibility(View.VISIBLE);
        		}
    		}
    	}
	}
    /** preechendo a lista de relatório de clientes (pais da lista de cliente) */
	private void preencherListaRelatorio(String codigoPai){
    	// Level 0 loads the report list; deeper levels query by level, report code and parent
    	// code. Any error switches the tab to the error state.
    	try{
    		Cursor dados;
        	if(nivelAtual == 0){
        		dados = RepositorioRelatorios.instance().listarRelatoriosClientes();
    		}else{
    			dados = RepositorioRelatorios.instance().listarRelatoriosClientes(nivelAtual, codigoRelatorioSelecionado, codigoPai);
    		}
    	    ArrayList<HashMap<String, String>> linhas = new ArrayList<HashMap<String, String>>();
        	if(dados != null){
        		HashMap<String, String> linha;
        		while(dados.moveToNext()) {
        			linha = new HashMap<String, String>();
        			linha.put("2131296886", dados.getString(0));
        			linha.put("2131297127", dados.getString(1));
        			// At level 0 the third column holds the report's level count. Deeper rows
        			// store the levels still remaining; for example, a three-level report at level
        			// 1 gives "2".
        			if(nivelAtual == 0){
        				//atributos do menu principal
        				linha.put("2131297119", dados.getString(2));
        			}else{
        				//quantidade de níveis restantes
        				linha.put("2131297119", qtdNiveisRelatorioSelecionado - nivelAtual + "");
        			}
        			linhas.add(linha);
        		}
        		dados.close();
        	}
        	//criar o adapter
            ClienteRelatoriosSimpleAdapter scaClientes = new ClienteRelatoriosSimpleAdapter(this,
            		linhas,
    				R.layout.linharelatoriocliente,
    				new String[] { "2131296886", "2131297127", "2131297119" },
    				new int[] { R.id.tvCodigo_linharelatoriocliente, R.id.tvNome_linharelatoriocliente, R.id.tvNivel_linharelatoriocliente }
    		);
        	// The adapter goes to the list for the current level; levels above 2 get none.
        	if(nivelAtual == 0){
        		lvRelatorios.setAdapter(scaClientes);
        	}else if(nivelAtual == 1){
        		lvRelatoriosNivel1.setAdapter(scaClientes);
        	}else if(nivelAtual == 2){
        		lvRelatoriosNivel2.setAdapter(scaClientes);
        	}
    	}catch(Throwable t){
    		ajustarAbaRelatorios(null);
    	}
	}
    /** preenche a lista dos clientes do relatório (filhos da lista de relatório) */
	private void preencherListaClientesRelatorio(String codigoPai){
    	try{
	    	// Report client lists are built with no search text set on the adapter class, unlike
	    	// the search list.
	    	ClienteSimpleAdapter.setTextoPesquisado(null);
	    	preencherAdapterClientes(true, codigoPai);
	    	lvClientesRelatorio.setAdapter(scaClientes);
    	}catch(Throwable t){
    		ajustarAbaRelatorios(null);
    	}
	}
    /** preenche a lista dos clientes do pesquisa */
	private void preencherListaClientesPesquisa(){
    	ClienteSimpleAdapter.setTextoPesquisado(textoPesquisa);
    	preencherAdapterClientes(false, null);
    	lvClientesPesquisa.setAdapter(scaClientes);
	}
	/**
	 * The flag picks the source: the report query at the current level, or the search by text,
	 * city and district.
	 */
	private void preencherAdapterClientes(boolean relatorio, String codigoPai){
		Cursor dados;
    	if(relatorio)
    		dados = RepositorioRelatorios.instance().listarRelatoriosClientes(nivelAtual, codigoRelatorioSelecionado, codigoPai);
    	else
    		dados = RepositorioCliente.instance().listarPorPesquisa(textoPesquisa, cidadeSelecionada, bairroSelecionado);
    	scaClientes = preencherAdapterClientes(this, dados);
	}
	/**
	 * Column 0 is the code and column 3 the CNPJ. When Parametros.Cliente_NomeExibicao is 'R',
	 * column 1 is the main description; any other value swaps columns 1 and 2. A null cursor gives
	 * an empty adapter, and a read cursor is closed.
	 */
	static ClienteSimpleAdapter preencherAdapterClientes(Context contexto, Cursor dados){
        ArrayList<HashMap<String, String>> clientes = new ArrayList<HashMap<String, String>>();
    	if(dados != null){
    		HashMap<String, String> cliente;
    		while(dados.moveToNext()) {	
    			cliente = new HashMap<String, String>();
    			cliente.put("2131296869", dados.getString(0));
    			if(Parametros.Cliente_NomeExibicao == 'R'){
    				cliente.put("2131296926", dados.getString(1)); //descrição
    				cliente.put("2131297140", dados.getString(2)); //outra descrição 
    			}else{
    				cliente.put("2131296926", dados.getString(2));
    				cliente.put("2131297140", dados.getString(1));
    			}
				cliente.put("2131296865", dados.getString(3)); //cnpj
    			clientes.add(cliente);            				
    		}
    		dados.close();
    	}
    	//criar o adapter
        return new ClienteSimpleAdapter(contexto,
        		clientes,
				R.layout.linhacliente,
				new String[] { "2131296869", "2131296926", "2131297140", "2131296865" },
				new int[] { R.id.tvCodigoCliente_linhacliente, R.id.tvDescricaoCliente_linhacliente, R.id.tvOutraDescricaoCliente_linhacliente, R.id.tvCnpjCliente_linhacliente }
		);
	}
    /** trata o click nas duas listas de clientes (pesquisa e relatório) */
	private void cliqueCliente(View view){
    	// Rows with an empty code are ignored.
    	String codigoCliente = ((TextView)view.findViewById(R.id.tvCodigoCliente_linhacliente)).getText().toString();
    	if(codigoCliente != null && codigoCliente.length() > 0){
	    	// Stored before picking a destination, so whichever screen comes next can read it.
	    	setParametroString("CODIGO_CLIENTE", codigoCliente);
	    	if(chamadoPelaTelaPedido){
	    		//retornar o codigoCliente para a activity pedido (pela chave "CODIGO_CLIENTE") 
	    		//verificar rascunho no pedido
	    		String clienteRascunho = RepositorioRascunhoPedido.instance().retornarClienteRascunho();
	    		// A null draft client opens the order screen directly. An empty one shows the
	    		// inconsistent-draft dialog, and any other value must match the chosen client's
	    		// conditions.
	    		if(clienteRascunho == null){
	    			comecarNovaActivity(Pedido.class, true);
	    		}else{
	    			if(clienteRascunho.length() > 0){
		    			//verificar se o estado e as condições de desconto do rascunho são as mesmas, então fechar
		    			if(RepositorioCliente.instance().mesmasCondicoesCliente(codigoCliente, clienteRascunho)){
		    				comecarNovaActivity(Pedido.class, true);
		    			}else{
		    				//mostrar diálogo de condições de desconto diferentes
		    				nomeClienteRascunho = RepositorioCliente.instance().retornarNomeCliente(clienteRascunho);
		    				this.showDialog(DIALOG_CONDICOES_DIFERENTES);
		    			}
	    			}else{
	    				//mostrar diálogo de rascunho inconsistente
	    				this.showDialog(DIALOG_RASCUNHO_INCONSISTENTE);
	    			}
	    		}
	    	}else if(chamadoPelaTelaAgenda){
	    		// Saves the scroll position, text, spinner position and filters read by onCreate
	    		// on the next visit from the agenda. The chosen client goes back through
	    		// Constantes.codigoClienteRoteiro.
	    		posicaoClienteAntigo = lvClientesPesquisa.getFirstVisiblePosition();
	    		textoPesquisaAntigo = textoPesquisa;
    			posicaoLocalAntigo = sFiltroLocais.getSelectedItemPosition();
    			cidadeSelecionadaAntigo = cidadeSelecionada;
    			bairroSelecionadoAntigo = bairroSelecionado;
	    		Constantes.codigoClienteRoteiro = codigoCliente;
	    		this.finish();
	    	}else{
	    		comecarNovaActivity(DetalhesCliente.class, false);
	    	}
    	}
	}
	@Override
	protected void onResume() {
		super.onResume();
	    // Records this screen as the open activity in Constantes whenever it resumes.
	    Constantes.activityAberta = this.getClass();
	}
	/* MENU */
    @Override
	public boolean onCreateOptionsMenu(Menu menu){
    	// A disabled item serves only as a label showing the client count.
    	menu.add(Menu.NONE, MENU_QTD_CLIENTES, Menu.NONE, retornarQuantidadeClientesFormatado())
			.setEnabled(false);
		return true;
	}
    @Override
	public boolean onPrepareOptionsMenu(Menu menu){
    	// Refreshed each time the menu opens, since the lists change between openings.
    	menu.getItem(MENU_QTD_CLIENTES).setTitle(retornarQuantidadeClientesFormatado());
		return super.onPrepareOptionsMenu(menu);
	}
    private String retornarQuantidadeClientesFormatado() {
    	String texto = "NENHUM CLIENTE";
    	int cont = 0;
    	// The report tab counts clients only while its client list is visible; otherwise it asks
    	// for a report. For example, 0 gives "NENHUM CLIENTE", 1 gives "1 CLIENTE" and 5 gives "5
    	// CLIENTES".
    	if(thAbas.getCurrentTabTag().equals(ID_TAB_RELATORIO)){
			//por relatório
    		if(lvClientesRelatorio.getVisibility() == View.VISIBLE){
    			cont = lvClientesRelatorio.getCount();
    		}else{
        		texto = "SELECIONE UM RELATÓRIO";
    		}
    	}else{
    		//por pesquisa
    		cont = lvClientesPesquisa.getCount();
    	}
    	if(cont == 1){
    		texto = "1 CLIENTE";	
    	}else if(cont > 1){
    		texto = cont + " CLIENTES";
    	}
		return texto;
    }
    /* DIALOG */
	@Override
	protected Dialog onCreateDialog(int iDialog){
		// An unknown id returns null.
		AlertDialog dialog = null;
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.create();
	    switch(iDialog){
			case DIALOG_CONDICOES_DIFERENTES:
				builder.setTitle("Condições diferentes");
				builder.setMessage("O estado e as condições de desconto precisam ser iguais ao cliente " + nomeClienteRascunho);
				dialog = builder.create();
				// Only Ok closes this dialog. Removing it on dismiss makes the next showDialog
				// rebuild it, so the message uses the current nomeClienteRascunho.
				dialog.setCancelable(false);
				dialog.setButton(Dialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){dialog.dismiss();}
				});	
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog){
						removeDialog(DIALOG_CONDICOES_DIFERENTES);
					}		    				
				});
				break;
			case DIALOG_RASCUNHO_INCONSISTENTE:
				builder.setTitle("Rascunho inconsistente");
				builder.setMessage("A operação não pode ser concluída, pois os dados do rascunho estão inconsistentes.");
				dialog = builder.create();
				// This dialog is not removed on dismiss; its message never changes, so the kept
				// instance is shown again.
				dialog.setButton(Dialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){dialog.dismiss();}
				});	
				break;	    			
		}
		return dialog;
	}

}
