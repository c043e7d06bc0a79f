/*
 * Lists the current seller's orders in two tabs: unsent orders with their count and total value,
 * and returned orders that can be filtered by client text, status and a toggle. onResume reloads
 * both lists. Tapping an unsent order copies its number, client and hold flag into public fields,
 * then opens an option menu that reads those fields. Each menu action works on the order named in
 * numeroPedidoSelecionado: it can hold or release the order, show or edit it through the draft,
 * delete it, repeat it, or share it as an HTML file. Dialogs go through showDialog and
 * onCreateDialog, and the ones that depend on the selected order are removed on dismiss so that
 * each later showing is rebuilt from the current fields. Any error while loading the status filter
 * or the history list sets a flag that keeps the history tab from being opened.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.FiltroStatusPedidoAdapter;
import raldetec.argos.adapter.PedidoHistoricoSimpleAdapter;
import raldetec.argos.adapter.PedidoSimpleAdapter;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioOperacoesPedido;
import raldetec.argos.bd.RepositorioPedido;
import raldetec.argos.bd.RepositorioPedidoItens;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.bd.RepositorioRetornoPedido;
import raldetec.argos.bd.RepositorioRoteiro;
import raldetec.argos.bd.RepositorioStatusPedido;
import raldetec.argos.bd.RepositorioVendedor;
import raldetec.argos.entity.AcaoMenu;
import raldetec.argos.entity.dominio.RepetirPrecoEnum;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.EmailPedido;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class ConsultaPedidos extends ArgosTabActivity
{

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog. The tab listener shows
	 * DIALOG_ABA_COM_ERRO by its literal value 4.
	 */
	private static final int DIALOG_MENU_OPCOES = 1;
	private static final int DIALOG_CONFIRMACAO_EXCLUIR = 0;
	private static final int DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO = 2;
	private static final int DIALOG_OBSERVACAO = 3;
	private static final int DIALOG_ABA_COM_ERRO = 4;
	private static final int DIALOG_MENU_OPCOES_REPETIR = 5;
	private static final int DIALOG_ERRO_REPETIR = 6;
	private static final int DIALOG_PEDIDO_SEM_ITENS = 7;
	private static final int DIALOG_FORA_HORARIO_TRABALHO = 8;
	private static final int DIALOG_SINCRONIZACAO_OBRIGATORIA = 9;

	/**
	 * Action codes stored in each AcaoMenu and switched on in executarAcaoMenu. They are not menu
	 * positions: "Repetir" is position 1 in the read-only menu but position 4 in the other two
	 * menus, and in every menu it carries code 4.
	 */
	public static final int MENU_OPCOES_SEGURAR 	= 0;
	public static final int MENU_OPCOES_EXIBIR 		= 1;
	public static final int MENU_OPCOES_ALTERAR 	= 2;
	public static final int MENU_OPCOES_EXCLUIR 	= 3;
	public static final int MENU_OPCOES_REPETIR 	= 4;
	public static final int MENU_OPCOES_ENVIAREMAIL = 5;
	public static final int MENU_OPCOES_OBSERVACAO	= 6;
	public static final int MENU_OPCOES_ENVIARWHATSAPP = 7;

	/**
	 * Selection state written by the unsent-list click handler. It is read afterwards by the menu,
	 * the dialogs and every action, so it must be set before DIALOG_MENU_OPCOES is shown.
	 */
	public String numeroPedidoSelecionado 	= "";
	public String clientePedido   			= "";
	public String segurarPedido   			= "";
	/**
	 * The DIALOG_OBSERVACAO case rewrites this value in place, turning its line breaks into <br>,
	 * before it builds the dialog.
	 */
	public String observacaoSelecionada 	= "";
	public String statusSelecionado			= "";

	private ListView 						lvListaPedidos;
	private ListView 						lvListaHistoricoPedidos;
	private EditText 						etFiltroCliente;
	private TabHost 						thAbas;
	private PedidoSimpleAdapter 			saLinhaPedidoPreenchida;
	private PedidoHistoricoSimpleAdapter    saLinhaPedidoHistoricoPreenchida;
	private FiltroStatusPedidoAdapter       ssaFiltro;
	private Spinner                         sFiltroStatus;
	private String                          textoPesquisa;
	/**
	 * Holds the history status filter. An empty string means all returns, null means orders with
	 * no return, and any other value is a status code. It starts empty, so the first load shows
	 * everything.
	 */
	private String							statusPedido			= "";
	/**
	 * Mirrors the toggle and is passed to both history queries.
	 */
	private boolean                         comCorte                = false;
	private ToggleButton                    tbFiltroCorte;
	/**
	 * Set when the filter or the history load throws. While it is true, the tab listener refuses
	 * the history tab.
	 */
	private boolean                         abaHistoricoComErro      = false;
	/**
	 * Filled by the repeat action from the selected order and its client. The repeat dialog reads
	 * both fields when it is created or prepared.
	 */
	private String							tabelaPedidoDuplicado;
	private String							ufPedidoDuplicado;

	private static final String				ID_TAB_PEDIDOS 			= "tab_pedidos";
	private static final String				ID_TAB_HISTORICO_PEDIDOS = "tab_historicoPedidos";
	/**
	 * Kept as a field because the adapter's getView and the click listener both index into it,
	 * which maps a tapped position to its action code.
	 */
	private AcaoMenu[]          			items;


	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		// enableSlowWholeDocumentDraw must be called before any WebView is created, so it comes
		// ahead of super.onCreate and setContentView. It makes a WebView draw the whole page
		// rather than only the visible part, which matters when a WebView is drawn onto a Canvas.
		if (Build.VERSION.SDK_INT >= 21) {
			WebView.enableSlowWholeDocumentDraw();
		}

		super.onCreate (savedInstanceState);
		setContentView (R.layout.consultapedidos);

		lvListaPedidos = (ListView) findViewById (R.id.lvPedidos_consultapedidos);
		lvListaHistoricoPedidos = (ListView) findViewById (R.id.lvHistoricoPedidos_consultapedidos);
		etFiltroCliente = (EditText) findViewById (R.id.etFiltro_consultapedidos);
		sFiltroStatus   = (Spinner)  findViewById (R.id.sFiltro_consultapedidos);
		tbFiltroCorte   = (ToggleButton) findViewById (R.id.tbFiltroCorte_consultapedidos);


		thAbas = getTabHost ();
		Resources r = getResources ();
		thAbas.addTab (thAbas
				.newTabSpec (ID_TAB_PEDIDOS)
				.setIndicator ("Não enviados",
						r.getDrawable (R.drawable.ic_tab_aba_observacao))
				.setContent (
						R.id.rlPedidos_consultapedidos) );

		thAbas.addTab (thAbas
				.newTabSpec (ID_TAB_HISTORICO_PEDIDOS)
				.setIndicator ("Retorno",
						r.getDrawable (R.drawable.ic_tab_aba_checados))
				.setContent (
						R.id.rlHistoricoPedidos_consultapedidos) );	

	    thAbas.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
	        @Override
	        public void onTabChanged(String tabId) {
	            // If building the filter or the history list failed, the switch to the history tab
	            // is undone by moving back to the first tab, and dialog 4 explains why.
	            if ((tabId.equals(ID_TAB_HISTORICO_PEDIDOS)) && (abaHistoricoComErro)) {

	                thAbas.setCurrentTab(0);

	                showDialog(4);
	            }
	        }

	    });		


		etFiltroCliente.addTextChangedListener (new TextWatcher ()
		{

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count)
			{
				// A search starts at two characters; for example, typing "ab" reloads the history
				// with "ab". Going back below two characters clears the search once, and the null
				// check stops later one-character edits from reloading again. The text is passed
				// to the adapter class through a static setter before each reload.
				if (etFiltroCliente.getText ().length ()>=2) {
				    textoPesquisa = etFiltroCliente.getText().toString();
					PedidoHistoricoSimpleAdapter.setTextoPesquisado(textoPesquisa);
					preencherListaPedidosHistorico();
				} else 
				if (textoPesquisa!=null) {
				    textoPesquisa = null;
					PedidoHistoricoSimpleAdapter.setTextoPesquisado(textoPesquisa);
					preencherListaPedidosHistorico();
				}				
			}

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged (Editable s)
			{
			}
		});
		
		// Clears the adapter class's static maps before preencherFiltroStatus registers the status
		// colors again, so entries left by an earlier instance don't carry over. onDestroy clears
		// them a second time.
		PedidoHistoricoSimpleAdapter.destroiHashs();

		preencherFiltroStatus();

	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
		Constantes.activityAberta 	= this.getClass ();
		preencherListaPedidos ();
		preencherListaPedidosHistorico ();
		// Checked on every resume, not only on creation. The dialog can't be cancelled and its
		// button finishes the activity.
		if (Util.isHorarioTrabalho()==false) { 
			showDialog(DIALOG_FORA_HORARIO_TRABALHO);	
		}
	}
	
	@Override
	protected void onDestroy () {
		super.onDestroy();
		PedidoHistoricoSimpleAdapter.destroiHashs();
	}


	/**
	 * Builds the status spinner from two fixed entries followed by one entry per stored status. It
	 * registers each status color with the adapter class and wires the spinner and the toggle so
	 * that both reload the history. A failure anywhere only sets abaHistoricoComErro.
	 */
	private void preencherFiltroStatus()
	{
	    try {
            List<HashMap<String, String>> dadosHash =
                    new ArrayList<>();
            Cursor c = RepositorioStatusPedido.instance().listarStatusPedido();
            if (c != null) {

                HashMap<String, String> h = new HashMap<>();
                h.put(RepositorioStatusPedido.COL_Codigo, "");
                h.put(RepositorioStatusPedido.COL_Descricao, "TODOS");
                h.put(RepositorioStatusPedido.COL_Cor, null);
                PedidoHistoricoSimpleAdapter.adicionaHashCorStatus("", null);
                dadosHash.add(h);

                h = new HashMap<>();
                h.put(RepositorioStatusPedido.COL_Codigo, null);
                h.put(RepositorioStatusPedido.COL_Descricao, "SEM RETORNO");
                h.put(RepositorioStatusPedido.COL_Cor, null);
                PedidoHistoricoSimpleAdapter.adicionaHashCorStatus("", null);
                dadosHash.add(h);

                // Status cursor columns are 0 for the code, 1 for the description and 2 for the
                // color. The code and the color are also registered with the adapter class.
                while (c.moveToNext()) {
                    h = new HashMap<>();
                    h.put(RepositorioStatusPedido.COL_Codigo, c.getString(0));
                    h.put(RepositorioStatusPedido.COL_Descricao, c.getString(1));
                    h.put(RepositorioStatusPedido.COL_Cor, c.getString(2));
                    PedidoHistoricoSimpleAdapter.adicionaHashCorStatus(c.getString(0), c.getString(2));
                    dadosHash.add(h);
                }
                c.close();
            }

            ssaFiltro = new FiltroStatusPedidoAdapter(
                    this,
                    dadosHash,
                    R.layout.linhafiltro_statuspedido,
                    new String[]{
                            RepositorioStatusPedido.COL_Codigo,
                            RepositorioStatusPedido.COL_Descricao,
                            RepositorioStatusPedido.COL_Cor
                    },
                    new int[]{
                            R.id.tvCodigo_linhafiltrostatuspedido,
                            R.id.tvDescricao_linhafiltrostatuspedido,
                            R.id.tvCor_linhafiltrostatuspedido
                    });

            sFiltroStatus.setAdapter(ssaFiltro);

            sFiltroStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // The spinner reports a selection when its adapter is first set. That first call
                // is skipped because onResume already loads the history with the initial empty
                // status.
                private boolean inicializacao = true;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (inicializacao) {
                        inicializacao = false;
                    } else {
                        FiltroStatusPedidoAdapter sSpinner = (FiltroStatusPedidoAdapter) sFiltroStatus.getAdapter();
                        HashMap<String, String> item = (HashMap<String, String>) sSpinner.getItem(position);
                        // The chosen code replaces statusPedido. For example, choosing "SEM
                        // RETORNO" sets it to null, and the reload then runs only the query for
                        // orders without a status.
                        statusPedido = ( String ) item.get(RepositorioStatusPedido.COL_Codigo);
                        preencherListaPedidosHistorico();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {       }

            });

            tbFiltroCorte.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The history query receives the new toggle value through comCorte, so the
                    // field must be updated before the reload.
                    comCorte = isChecked;
                    preencherListaPedidosHistorico();
                }

            });
        } catch (Throwable e) {
	        // Catches Throwable, so errors from the database or the views also disable the history
	        // tab instead of crashing the screen.
	        abaHistoricoComErro = true;
        }
	}


	/**
	 * Rebuilds the unsent-order list and its count and total labels from consultarPedidos2. For
	 * each order it runs two more queries, one for the client name and one for the item count. It
	 * also re-registers the click handler that feeds the menu.
	 */
	private void preencherListaPedidos ()
	{
		ArrayList<HashMap<String, String>> dadosHash = new ArrayList<HashMap<String, String>> ();
		int quantidade = 0;
		double total = 0.0;
		// Order cursor columns: 0 is the id, 1 the client code, 2 the total, 3 the date and time,
		// 4 to 6 the type, term and payment, 7 the order number and 8 the hold flag.
		Cursor c = RepositorioPedido.instance ().consultarPedidos2 (Constantes.codigoVendedor);

		if (c != null && c.getCount () != 0)
		{
			quantidade = c.getCount ();
			while (c.moveToNext ())
			{
				String bairroCliente = "";
				Cursor c2 = RepositorioCliente
						.instance ()
						.retornarClientePeloCodigo (
								c.getString (1),
								RepositorioCliente.COL_RazaoSocial,
								RepositorioCliente.COL_NomeFantasia );
				if (c2 != null && c2.moveToNext ())
				{
					// The parameter value 'R' shows the corporate name (column 0), and any other
					// value shows the trade name (column 1). Despite its name, bairroCliente holds
					// this name.
					if (Parametros.Cliente_NomeExibicao == 'R') {
						bairroCliente = c2.getString (0);
					} else {
						bairroCliente = c2.getString (1);
					}
				}
				if (c2 != null) c2.close ();

				c2 = RepositorioPedidoItens.instance().listarItensPedido (c.getString (7));
				int itens = 0;
				// The item count is the row count of listarItensPedido. It stays 0 when the cursor
				// is null or empty.
				if (c2 != null && c2.moveToNext()) {
					itens = c2.getCount ();
				}
				if (c2 != null) c2.close ();

				HashMap<String, String> h = new HashMap<String, String> ();

				// A hold flag of 1 becomes "S"; any other value becomes an empty string.
				// montarMenuOpcoes uses this text to choose between the "Liberar" and "Segurar"
				// menus.
				if (c.getInt(8)==1) {
					h.put ("segurar", "S");
				} else {
					h.put ("segurar", "");
				}

				h.put ("idPedido", c.getInt (0) + "");
				h.put ("codigoCliente", c.getString (1) + " - ");
				h.put ("cliente", bairroCliente);
				// The row shows the formatted value, while the footer total adds the raw doubles.
				// For example, 10.5 and 4.25 sum to 14.75 and are formatted only once, at the end.
				h.put ("total", Formatador.formataValor (c.getDouble (2)) + "");

				Date data = DataUtil.transformaDate (c.getString (3), "yyyy-MM-dd HH:mm:ss");
				h.put ("data", DataUtil.formataData (data, "dd/MM HH:mm"));

				h.put ("quantidade", itens + "");
				h.put ("tipo", c.getString (4));
				h.put ("prazo", c.getString (5));
				h.put ("pagamento", c.getString (6));
				h.put ("numero", c.getString (7));

				dadosHash.add (h);
				total += c.getDouble (2);
			}
		}
		// Both labels are written even when no rows came back, so an empty list shows 0 and the
		// formatted value of 0.0.
		if (c != null) c.close ();
		((TextView) findViewById (R.id.tvQuantidadePedidos_consultapedidos)).setText (quantidade + "");
		((TextView) findViewById (R.id.tvTotal_consultapedidos)).setText ("R$ " + Formatador.formataValor (total));

		saLinhaPedidoPreenchida = new PedidoSimpleAdapter (
				this,
				dadosHash,
				R.layout.linhapedido,
				new String[] { "segurar", "codigoCliente", "cliente", "total", "data", "quantidade", "tipo", "prazo", "pagamento", "numero" },
				new int[] {
						R.id.tvSegurar_linhapedido,
						R.id.tvCodigoCliente_linhapedido,
						R.id.tvCliente_linhapedido,
						R.id.tvTotal_linhapedido,
						R.id.tvData_linhapedido,
						R.id.tvQuantidade_linhapedido,
						R.id.tvTipo_linhapedido,
						R.id.tvPrazo_linhapedido,
						R.id.tvPagamento_linhapedido,
						R.id.tvNumero_linhapedido },
				null );
		lvListaPedidos.setAdapter (saLinhaPedidoPreenchida);

		lvListaPedidos.setOnItemClickListener (new AdapterView.OnItemClickListener ()
		{
			@Override
			public void onItemClick (AdapterView<?> pai, View view, int posicao, long id)
			{

				// The item is read back from the adapter's map using the same keys the rows were
				// built with.
				HashMap<String, String> itemAdapter = (HashMap<String, String>) lvListaPedidos.getAdapter ().getItem (posicao);

				String pedidoSelecionado 	= (String) itemAdapter.get ("numero");
				numeroPedidoSelecionado 	= pedidoSelecionado;
				clientePedido 				= itemAdapter.get ("cliente");
				segurarPedido 				= itemAdapter.get ("segurar");
				
				showDialog (DIALOG_MENU_OPCOES);
			}			

		});
	}
	

	/**
	 * Rebuilds the history list. The status filter decides which of two queries run, and their
	 * rows are appended in order. An empty statusPedido runs both queries, null runs only the
	 * query for orders without a status, and a status code such as "3" runs only the status query.
	 */
	private void preencherListaPedidosHistorico()
	{
	    try {
            List<HashMap<String, String>> dadosHash = new ArrayList<HashMap<String, String>>();

            Cursor c = null;
            if ((statusPedido == null) ||
                    (statusPedido.length() == 0)) {
                // The second database file is attached only for the query without a status and
                // detached right after it, so the status query runs without it.
                Repositorio.attach("ArgosPedidos.db3", "Argos.db3", "/data/data/raldetec.argos/databases/");
                c = RepositorioRetornoPedido.instance().consultarPedidosHistoricoSemStatus(textoPesquisa, statusPedido, comCorte);
                if (c != null && c.getCount() != 0) {
                    while (c.moveToNext()) {
                        dadosHash.add(retornaRegistro(c));
                    }
                }
                if (c != null) c.close();
                Repositorio.detach("ArgosPedidos.db3");
            }
            // The check is separate from the one above, so an empty status, which is not null,
            // passes both checks and adds the rows with a status after the rows without one.
            if (statusPedido != null) {
                c = RepositorioRetornoPedido.instance().consultarPedidosHistoricoComStatus(textoPesquisa, statusPedido, comCorte);
                if (c != null && c.getCount() != 0) {
                    while (c.moveToNext()) {
                        dadosHash.add(retornaRegistro(c));
                    }
                }
                if (c != null) c.close();
            }


            saLinhaPedidoHistoricoPreenchida = new PedidoHistoricoSimpleAdapter(
                    this,
                    dadosHash,
                    R.layout.linhapedidohistorico,
                    new String[]{
                            "dataPedido",
                            "data",
                            "codigoCliente",
                            "cliente",
                            "cnpjCliente",
                            "outraDescricaoCliente",
                            "numero",
                            "total",
                            "atendido",
                            "observacao",
                            "status",
                            "pedidoERP",
                            "auxValorAtendido"},
                    new int[]{
                            R.id.tvDataPedido_linhapedidohistorico,
                            R.id.tvData_linhapedidohistorico,
                            R.id.tvCodigoCliente_linhapedidohistorico,
                            R.id.tvCliente_linhapedidohistorico,
                            R.id.tvCnpjCliente_linhapedidohistorico,
                            R.id.tvOutraDescricaoCliente_linhapedidohistorico,
                            R.id.tvNumero_linhapedidohistorico,
                            R.id.tvTotal_linhapedidohistorico,
                            R.id.tvAtendido_linhapedidohistorico,
                            R.id.tvObservacao_linhapedidohistorico,
                            R.id.tvStatus_linhapedidohistorico,
                            R.id.tvPedidoERP_linhapedidohistorico,
                            R.id.tvAuxValorAtendido_linhapedidohistorico},
                    this
            );

            lvListaHistoricoPedidos.setAdapter(saLinhaPedidoHistoricoPreenchida);
        } catch (Throwable e) {
            // Any failure, including in attach or detach, leaves the old adapter in place and
            // blocks the history tab.
            abaHistoricoComErro = true;
        }
	}

    /**
     * Maps one history row to the keys used by PedidoHistoricoSimpleAdapter. Columns: 0 is the
     * number, 1 the return date, 2 the status, 3 the served value, 4 the total, 5 the note, 6 the
     * client code, 7 the CNPJ, 8 and 9 the two client names, 11 the order date and 12 the ERP
     * number.
     */
    private HashMap<String, String> retornaRegistro(Cursor c)
    {
        String pCliente;
        String pOutraDescricaoCliente;

        // The same display parameter as in the unsent list decides which name is the main one and
        // which becomes the secondary description.
        if (Parametros.Cliente_NomeExibicao == 'R') {
            pCliente = c.getString (8);
            pOutraDescricaoCliente = c.getString (9);
        } else {
            pCliente = c.getString (9);
            pOutraDescricaoCliente = c.getString (8);
        }


        Date data;
        HashMap<String, String> h = new HashMap<String, String>();

        data = DataUtil.transformaDate (c.getString (11), "yyyy-MM-dd HH:mm:ss");
        h.put ("dataPedido", DataUtil.formataData (data, "dd/MM"));

        data = DataUtil.transformaDate (c.getString (1), "yyyy-MM-dd HH:mm:ss");
        h.put ("data", DataUtil.formataData (data, "dd/MM"));


        h.put ("codigoCliente", c.getString (6) + " - ");
        // When the main name is null or blank, the CNPJ and the other description are blanked as
        // well, so a row never shows a tax id without a name.
        if ((pCliente != null) &&
                (pCliente.trim().length() > 0)) {
                    h.put("cliente", pCliente);
                    h.put("cnpjCliente", c.getString(7));
                    h.put("outraDescricaoCliente", pOutraDescricaoCliente);
        } else {
            h.put("cliente", "");
            h.put("cnpjCliente", "");
            h.put("outraDescricaoCliente", "");
        }

        h.put ("numero", c.getString (0));
        String valorTotal = Formatador.formataValor (c.getDouble(4));
        // A formatted total that is null or exactly "0.00" is shown as "ERRO" instead of a zero
        // value.
        if ((valorTotal == null) ||
                (valorTotal.equals("0.00"))) {
            h.put ("total", "ERRO");
        } else {
            h.put("total", valorTotal);
        }

        String v = c.getString (3);
        // Without a served value the row shows "Sem retorno" and gets no auxValorAtendido key.
        // Otherwise the row is flagged "vermelho" when less was served than ordered; for example,
        // a total of 150.00 against 120.00 served sets the flag. If either value fails to parse,
        // the flag stays empty.
        if (v != null) {
            h.put ("atendido", Formatador.formataValor (v));
            h.put ("auxValorAtendido", "");
            try {
                Double pTotal   = Double.valueOf(c.getString (4));
                Double pAtendido= Double.valueOf(c.getString (3));
                if (pTotal > pAtendido) {
                    h.put("auxValorAtendido", "vermelho");
                }
            } catch (Exception e) {

            }
        }
        else {
            h.put ("atendido", "Sem retorno");
        }
        h.put ("observacao", c.getString (5));
        h.put ("status", c.getString (2));
        h.put ("pedidoERP", c.getString (12));
        return(h);
    }

	/**
	 * Deletes the selected order and its route entry. When flex accumulation is enabled, it first
	 * takes the order's flex back out of the seller's accumulated balance, reading it while the
	 * order still exists.
	 */
	private void excluirPedido ()
	{	
		BigDecimal auxFlex;
			
		if ( Parametros.Pedido_AcumularFlex )
		{
			String totalFlex = RepositorioPedidoItens.instance().retornaFlexPedido(numeroPedidoSelecionado);			
			
			if ( totalFlex == null )
			{
				// A missing flex value counts as zero. Values are cut, not rounded, to the
				// operation's decimal places; for example, "12.349" with 2 places becomes 12.34
				// and is applied as -12.34.
				auxFlex = new BigDecimal ("0").setScale (Util.casasDecimaisOperacao (), BigDecimal.ROUND_DOWN);
			}
			else
			{
				auxFlex = new BigDecimal (totalFlex).setScale (Util.casasDecimaisOperacao (), BigDecimal.ROUND_DOWN);
			}

			RepositorioVendedor.instance().atualizaFlexAcumulado(auxFlex.negate());
		}
		
		
		RepositorioOperacoesPedido.instance ().excluirPedido (numeroPedidoSelecionado);
		RepositorioRoteiro.instance().excluirRoteiroPedido(numeroPedidoSelecionado);
	}


	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		// A dialog created through showDialog is reused while it is cached, so the repeat dialog
		// is adjusted again here with the selected order, table and UF that are current now.
		super.onPrepareDialog (id, dialog);
		switch (id)
		{
		case DIALOG_MENU_OPCOES_REPETIR:
			OpcaoRepetirItem.ajustarDialog((Dialog)dialog, null, this, null, numeroPedidoSelecionado, tabelaPedidoDuplicado, ufPedidoDuplicado, 6, false);
			break;

		default:
			break;
		}
	}	


	/**
	 * The builder created at the start is used only by the delete and draft cases; the other cases
	 * create their own builder.
	 */
	@Override
	protected Dialog onCreateDialog (int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		
		switch (id)
		{
		case DIALOG_MENU_OPCOES_REPETIR:
			Dialog dialog = new Dialog(this);
			OpcaoRepetirItem.ajustarDialog(dialog, null, this, null, numeroPedidoSelecionado, tabelaPedidoDuplicado, ufPedidoDuplicado, 6, false);

			// Removing the dialog on dismiss makes the next repeat action build a new dialog
			// instead of reusing this one.
			dialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
			{
				@Override
				public void onDismiss (DialogInterface arg0)
				{
					removeDialog (DIALOG_MENU_OPCOES_REPETIR);
				}
			});
			return dialog;

		case DIALOG_ERRO_REPETIR:
			builder = new AlertDialog.Builder(this);
        	builder.setMessage("Não foi possível repetir o pedido selecionado. Existem inconsistências com a tabela de preços atual.")
        	       .setCancelable(false)
        	       .setNeutralButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick (DialogInterface dialog2, int id)
						{
							dialog2.cancel();
						}
					});
        	return builder.create();	        		

		case DIALOG_PEDIDO_SEM_ITENS:
			builder = new AlertDialog.Builder(this);
        	builder.setMessage("O pedido selecionado está sem itens e não pode ser liberado.")
        	       .setCancelable(false)
        	       .setNeutralButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick (DialogInterface dialog2, int id)
						{
							dialog2.cancel();
						}
					});
        	return builder.create();	        		

		case DIALOG_FORA_HORARIO_TRABALHO:

			AlertDialog.Builder builderA = new AlertDialog.Builder(this);
			builderA.setTitle("Fora do horário de trabalho");
	        builderA.setMessage("Você não pode utilizar o Argos agora, pois está fora do horário de trabalho " + Util.intervaloTrabalhoFormatado());

	        AlertDialog dialogA = builderA.create();
	        dialogA.setCancelable(false);
	        // The only way out of this dialog is "Ok", which finishes the activity. This keeps the
	        // screen from being used outside working hours.
	        dialogA.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
	        {
	          public void onClick(DialogInterface dialog, int which)
	          {
	            finish();
	          }
	        });

	        return dialogA;

		case DIALOG_SINCRONIZACAO_OBRIGATORIA:

		    AlertDialog.Builder builderB = new AlertDialog.Builder(this);
		    builderB.setTitle("Sincronização obrigatória");
		    builderB.setMessage("Você precisa sincronizar para continuar trabalhando.");

		    AlertDialog dialogB = builderB.create();
		    dialogB.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
		    {
		      public void onClick(DialogInterface dialog, int which)
		      {
		        dialog.dismiss();
		      }
		    });

	        return dialogB;

		case DIALOG_MENU_OPCOES:

			Dialog d = montarMenuOpcoes ();

			// Removed on dismiss because the menu's title and entries depend on the order tapped;
			// a cached menu would show the previous order.
			d.setOnDismissListener (new DialogInterface.OnDismissListener ()
			{
				@Override
				public void onDismiss (DialogInterface arg0)
				{
					removeDialog (DIALOG_MENU_OPCOES);
				}
			});

			return d;

		case DIALOG_CONFIRMACAO_EXCLUIR:
			final DialogInterface.OnClickListener listenerExcluir = new DialogInterface.OnClickListener ()
			{
				@Override
				public void onClick (DialogInterface dialog, int id)
				{
					// The order is deleted before ConsultaPedidos is started again through
					// comecarNovaActivity, so the relaunched screen loads the lists without it.
					excluirPedido ();
					dialog.cancel ();
					comecarNovaActivity (ConsultaPedidos.class, true);
				}
			};

			final DialogInterface.OnClickListener listenerNaoExcluir = new DialogInterface.OnClickListener ()
			{
				@Override
				public void onClick (DialogInterface dialog, int id)
				{
					dialog.cancel ();
				}
			};

			builder.setMessage ("Deseja realmente Excluir este Pedido?")
					.setCancelable (false)
					.setPositiveButton ("Sim", listenerExcluir)
					.setNegativeButton ("Não", listenerNaoExcluir);
			AlertDialog alerta = builder.create ();
			return alerta;

		case DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO:
			final DialogInterface.OnClickListener listenerAlterarPedido = new DialogInterface.OnClickListener ()
			{
				@Override
				public void onClick (DialogInterface dialog, int id)
				{
					// Reached from "Exibir" or "Alterar" when a draft already exists.
					// Constantes.situacaoRascunho was set before this dialog opened, so Pedido
					// receives the right mode.
					RepositorioOperacoesPedido.instance ().copiarPedidoRascunho (numeroPedidoSelecionado, true);
					dialog.cancel ();
					comecarNovaActivity (Pedido.class, false);
				}
			};

			final DialogInterface.OnClickListener listenerNaoAlterarPedido = new DialogInterface.OnClickListener ()
			{
				@Override
				public void onClick (DialogInterface dialog, int id)
				{
					dialog.cancel ();
				}
			};

			builder.setMessage ("Você possui um Pedido não salvo. Deseja continuar e apagá-lo?")
					.setCancelable (false)
					.setPositiveButton ("Sim", listenerAlterarPedido)
					.setNegativeButton ("Não", listenerNaoAlterarPedido);
			AlertDialog alerta2 = builder.create ();
			return alerta2;

		case DIALOG_OBSERVACAO:
			// Normalizes line breaks for HTML. For example, "a" CR LF "b" becomes "a<br>b", and a
			// text that uses only CR, such as "a" CR "b", becomes "a<br>b" as well. An empty note
			// is replaced by a fixed text.
			if ((observacaoSelecionada == null) ||
				(observacaoSelecionada.length()==0)) {
				observacaoSelecionada = "Não possui observação";
			}
			if (observacaoSelecionada.contains("\n")) {
				observacaoSelecionada = observacaoSelecionada.replace("\n","<br>");
				observacaoSelecionada = observacaoSelecionada.replace("\r","");
			} else {
				observacaoSelecionada = observacaoSelecionada.replace("\r","<br>");
			}
			Dialog dialog2 = new Dialog (this);
			dialog2 = apresentaDialogObservacao (dialog2);

			return dialog2;

	    case DIALOG_ABA_COM_ERRO:
            builder = new AlertDialog.Builder(this);
            builder.setMessage("Esta aba ainda não está disponível")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog2, int id)
                        {
                            dialog2.cancel();
                        }
                    });
            return builder.create();

		}

		return null;
	}


	/**
	 * Picks one of three action lists and shows it in an AlertDialog titled with the client name.
	 * A null hold flag gives a read-only list with the "Observação" action. "S" offers "Liberar",
	 * and any other value offers "Segurar". Rows built by preencherListaPedidos always store "S"
	 * or an empty string.
	 */
	private Dialog montarMenuOpcoes ()
	{
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder (this);
		if (segurarPedido == null) {
			items = new AcaoMenu[] { 
					new AcaoMenu ("Exibir",		 R.drawable.exibir,    MENU_OPCOES_EXIBIR),
					new AcaoMenu ("Repetir",	 R.drawable.repetir,   MENU_OPCOES_REPETIR),
					new AcaoMenu ("Enviar e-mail", R.drawable.email, MENU_OPCOES_ENVIAREMAIL),
					new AcaoMenu ("Enviar por Whatsapp", R.drawable.whatsapp, MENU_OPCOES_ENVIARWHATSAPP),
					new AcaoMenu ("Observação", R.drawable.observacao, MENU_OPCOES_OBSERVACAO) };
		} else {
			if (segurarPedido.equals("S")) {
				items = new AcaoMenu[] { 
						new AcaoMenu ("Liberar",	 	R.drawable.liberar,	  MENU_OPCOES_SEGURAR),
						new AcaoMenu ("Exibir", 		R.drawable.exibir,    MENU_OPCOES_EXIBIR),
						new AcaoMenu ("Alterar", 		R.drawable.editar,    MENU_OPCOES_ALTERAR),
						new AcaoMenu ("Excluir",		R.drawable.excluir,   MENU_OPCOES_EXCLUIR),
						new AcaoMenu ("Repetir",		R.drawable.repetir,   MENU_OPCOES_REPETIR),
						new AcaoMenu ("Enviar e-mail",  R.drawable.email,	  MENU_OPCOES_ENVIAREMAIL),
						new AcaoMenu ("Enviar por Whatsapp", R.drawable.whatsapp, MENU_OPCOES_ENVIARWHATSAPP) };
			} else {
				items = new AcaoMenu[] { 
						new AcaoMenu ("Segurar",	 	R.drawable.segurar,  MENU_OPCOES_SEGURAR),
						new AcaoMenu ("Exibir", 		R.drawable.exibir,   MENU_OPCOES_EXIBIR),
						new AcaoMenu ("Alterar", 		R.drawable.editar,   MENU_OPCOES_ALTERAR),
						new AcaoMenu ("Excluir",		R.drawable.excluir,  MENU_OPCOES_EXCLUIR),
						new AcaoMenu ("Repetir",		R.drawable.repetir,  MENU_OPCOES_REPETIR),
						new AcaoMenu ("Enviar e-mail",  R.drawable.email,	 MENU_OPCOES_ENVIAREMAIL),
						new AcaoMenu ("Enviar por Whatsapp", R.drawable.whatsapp, MENU_OPCOES_ENVIARWHATSAPP) };
			}
		}
		ArrayAdapter<AcaoMenu> adapter = new ArrayAdapter<AcaoMenu> (this, android.R.layout.select_dialog_item, android.R.id.text1, items)
		{
			@Override
			public View getView (int position, View convertView, ViewGroup parent)
			{
				View v = super.getView (position, convertView, parent);
				TextView tv = (TextView) v.findViewById (android.R.id.text1);

				// Each row's icon comes from the same items array used by the click handler, so a
				// row's icon and its action can't drift apart.
				tv.setCompoundDrawablesWithIntrinsicBounds (items[position].icon, 0, 0, 0);
				// Padding of 5 dp rounded to pixels. For example, a density of 2.0 gives 10.5,
				// which truncates to 10 px, and a density of 1.5 gives 8 px.
				tv.setCompoundDrawablePadding ((int) (5 * getResources ().getDisplayMetrics ().density + 0.5f));

				return v;
			}
		};
		builder.setTitle (clientePedido);
		builder.setAdapter (adapter, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int item)
			{
				executarAcaoMenu (items[item].opcao, dialog);
			}
		});

		AlertDialog alert = builder.create ();
		return alert;
	}


	/**
	 * Runs one menu action on the order in numeroPedidoSelecionado. Editing and repeating are
	 * refused while a sync is required. Editing and viewing go through the draft. Hold and release
	 * restart the screen, and the remaining actions open dialogs or share the order.
	 */
	public void executarAcaoMenu (int opcao, DialogInterface dialog)
	{
		switch (opcao)
		{
		case MENU_OPCOES_ALTERAR:

			if ( Constantes.sincronizacaoObrigatoria == true) 
			{				
				showDialog(DIALOG_SINCRONIZACAO_OBRIGATORIA);				
			}
			else
			{
			
				// The mode is stored before the draft check, so it is also in place when the path
				// goes through DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO.
				Constantes.situacaoRascunho = SituacaoRascunhoEnum.ALTERAR_PEDIDO;
				if (RepositorioRascunhoPedido.instance ().retornaSituacaoRascunho () != SituacaoRascunhoEnum.SEM_PEDIDO)
				{
					showDialog (DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO);
				} 
				else
				{
					RepositorioOperacoesPedido.instance ().copiarPedidoRascunho (numeroPedidoSelecionado, true);
					if (dialog != null)
					{
						dialog.cancel ();
					}
					comecarNovaActivity (Pedido.class, false);
				}
			}
			break;

		case MENU_OPCOES_EXCLUIR:
			showDialog (DIALOG_CONFIRMACAO_EXCLUIR);
			break;

		case MENU_OPCOES_EXIBIR:

			// Unlike editing, viewing doesn't check for a required sync.
			Constantes.situacaoRascunho = SituacaoRascunhoEnum.EXIBIR_PEDIDO;
			if (RepositorioRascunhoPedido.instance ().retornaSituacaoRascunho () != SituacaoRascunhoEnum.SEM_PEDIDO)
			{
				showDialog (DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO);
			} else
			{
				RepositorioOperacoesPedido.instance ().copiarPedidoRascunho (numeroPedidoSelecionado, true);
				if (dialog != null)
				{
					dialog.cancel ();
				}
				comecarNovaActivity (Pedido.class, false);
			}
			break;

		case MENU_OPCOES_SEGURAR:
			
			// Releasing ("S") sends 0 and holding sends 1. Only a release is blocked, when the
			// order has no items.
			if (segurarPedido.equals("S"))
			{
				// The check matches a whole number of the returned list.
				String pedidosSemItens = RepositorioPedido.instance().retornarPedidosVendaSemItens();
				// For example, with the list "12, 345", selecting 345 finds ", 345, " inside ",
				// 12, 345, ", while selecting 34 looks for ", 34, " and does not match.
				if ( pedidosSemItens != null && (", " + pedidosSemItens + ", ").contains (", " + numeroPedidoSelecionado + ", ") ) 
				{
					showDialog(DIALOG_PEDIDO_SEM_ITENS);
				} 
				else	
				{
					RepositorioPedido.instance ().segurarPedido (numeroPedidoSelecionado, 0);
					comecarNovaActivity (ConsultaPedidos.class, true);
				}
			}
			else
			{
				RepositorioPedido.instance ().segurarPedido (numeroPedidoSelecionado, 1);
				comecarNovaActivity (ConsultaPedidos.class, true);
			}		
			break;

		case MENU_OPCOES_REPETIR:

			if ( Constantes.sincronizacaoObrigatoria == true) 
			{				
				showDialog(DIALOG_SINCRONIZACAO_OBRIGATORIA);				
			}
			else
			{
			
				// Reads the client code from column 4 and the price table from column 10 of the
				// selected order, then looks up the client's UF. Both results are stored in fields
				// that the repeat dialog reads later.
				Cursor c2 = RepositorioPedido.instance().consultarPedidoNumero(numeroPedidoSelecionado);
				
				String 					codigoCliente = null;
				
				if ( c2 != null ) {
				
					if ( c2.moveToFirst() ) {
						codigoCliente 	= c2.getString( 4 );
						tabelaPedidoDuplicado = c2.getString( 10 );
						
					} 
					c2.close();
				} 
				
				Cursor c3 = RepositorioCliente.instance ().retornarClientePeloCodigo (codigoCliente,
										  RepositorioCliente.COL_UF);
				
				if ( c3 != null )
				{
					if ( c3.moveToFirst() ) {
						ufPedidoDuplicado = c3.getString( 0 );
				
					} 
					c3.close();
				} 
								
						
				// The repeat mode comes from the parameter: 'P' repeats prices, 'D' repeats
				// discounts and 'T' repeats everything. With 'S' the user picks the mode in a
				// dialog, unless promoter mode is on. 'N' and any other value repeat quantities
				// only.
				if ( Parametros.Pedido_PerguntaRepeticao == 'P' )
				{				
					Util.opcaoRepeticaoItens( this, numeroPedidoSelecionado, RepetirPrecoEnum.REPETIR_PRECO, tabelaPedidoDuplicado, ufPedidoDuplicado, 6, false);
				}
				else
					if ( Parametros.Pedido_PerguntaRepeticao == 'D' )
					{
						Util.opcaoRepeticaoItens( this, numeroPedidoSelecionado, RepetirPrecoEnum.REPETIR_DESCONTO, tabelaPedidoDuplicado, ufPedidoDuplicado, 6, false);
					}
					else
						if ( Parametros.Pedido_PerguntaRepeticao == 'T' )
						{
							Util.opcaoRepeticaoItens( this, numeroPedidoSelecionado, RepetirPrecoEnum.TUDO, tabelaPedidoDuplicado, ufPedidoDuplicado, 6, false);							
						}
						else
							if ( Parametros.Pedido_PerguntaRepeticao == 'S' )
							{								
								if ( Parametros.Pedido_ModoPromotor == false ) {
									showDialog ( DIALOG_MENU_OPCOES_REPETIR );
								} else {
									Util.opcaoRepeticaoItens( this, numeroPedidoSelecionado, RepetirPrecoEnum.QUANTIDADE, tabelaPedidoDuplicado, ufPedidoDuplicado, 6, false);
								}
								
							}
							else
								if ( Parametros.Pedido_PerguntaRepeticao == 'N' )
								{
									Util.opcaoRepeticaoItens( this, numeroPedidoSelecionado, RepetirPrecoEnum.QUANTIDADE, tabelaPedidoDuplicado, ufPedidoDuplicado, 6, false);
								}
								else
								{
									Util.opcaoRepeticaoItens( this, numeroPedidoSelecionado, RepetirPrecoEnum.QUANTIDADE, tabelaPedidoDuplicado, ufPedidoDuplicado, 6, false);								
								}
			}
			break;
			
		case MENU_OPCOES_ENVIAREMAIL:
			
			enviarPedidoPorEmail();
			
			break;

		case MENU_OPCOES_OBSERVACAO:

			showDialog(DIALOG_OBSERVACAO);

			break;

		case MENU_OPCOES_ENVIARWHATSAPP:
			// Tries the business package first; enviarPedidoHtmlPorWhatsapp retries with the
			// standard package when that one is not installed.
			enviarPedidoHtmlPorWhatsapp("com.whatsapp.w4b");

			
			break;
		}
	}

	
	/**
	 * Writes the formatted order as an HTML file under the app's external files directory and
	 * offers it to an email app through a FileProvider URI. The client's stored email is the
	 * recipient, and the subject is built from the company name and the order number.
	 */
	private void enviarPedidoPorEmail ()
	{
		String						emailCliente		= "";
		String						emailDestinatario;
		String						nomeEmpresa;
		String						assunto = "";
				
		Cursor c = RepositorioPedido.instance().consultarPedidoNumero(numeroPedidoSelecionado);
		if ( c != null ) {

			if ( c.moveToFirst() )
			{
				String		codigoCliente 	= c.getString( 4 );
				try {
					emailCliente = RepositorioCliente.instance().retornarEmailCliente(codigoCliente);
				}catch (Exception e) {}

				try	{
					c.close();
				}catch (Exception e) {}
			}

		}
				
		try
		{
			nomeEmpresa = Parametros.Geral_NomeEmpresa;

			// A client without an email, or a failed lookup, leaves the recipient empty, so the
			// email app opens with no address filled in.
			if ( emailCliente == null ) {
				emailCliente = "";
			}
			
			emailDestinatario = emailCliente;			

			assunto = "[" + nomeEmpresa + "] Pedido " + numeroPedidoSelecionado;

			String nomeAnexo = "pedido" + numeroPedidoSelecionado + ".html";

			String texto = new EmailPedido(numeroPedidoSelecionado).retornarPedidoFormatado();

			

			ContextWrapper cw = new ContextWrapper(getApplicationContext());
			File dir = cw.getExternalFilesDir(null);
			// The file goes to <external files dir>/argos/pedido<number>.html. For example, order
			// 123 is written to pedido123.html, and an older file with that name is deleted first.
			File localRoot = new File(dir.getAbsolutePath() + "/argos");
			localRoot.mkdirs();


			File temp = new File(localRoot, nomeAnexo);
            if (temp.exists())
            {
                temp.delete();
            }

            // The authority must match a provider declared for this package, or getUriForFile
            // throws. The URI only maps the path, so it can be created before the file is written.
            Uri contentUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", temp);

			FileOutputStream fo;
			fo = new FileOutputStream(temp);
			try {
				// getBytes uses the platform default charset, which on Android is UTF-8.
				fo.write( texto.getBytes() );
			} finally {
				fo.close();
			}

			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailDestinatario});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, assunto);
			emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Segue o Pedido " + numeroPedidoSelecionado + " em anexo");

			try
			{
				// A missing email app gets its own message; any other failure shows the exception
				// text.
				startActivity(emailIntent);
			} 
			catch (ActivityNotFoundException exAct)
			{
				Toast.makeText (this, "Você não possui cliente de e-mail instalado.", Toast.LENGTH_SHORT).show ();
			}
			catch (Throwable exe) 
			{
				Toast.makeText (this, "Ocorreu um erro: " + exe.getMessage(), Toast.LENGTH_SHORT).show ();
			}

		}
		catch (IOException e1)
		{
			Toast.makeText (this, "Ocorreu um erro: " + e1.getMessage(), Toast.LENGTH_SHORT).show ();
		}		
		
	}

	/**
	 * Shares the same HTML file as the email action, but limits the share to the given package and
	 * grants the receiver read access to the URI. The package lookup at the start decides whether
	 * the share is attempted at all.
	 */
	private void enviarPedidoHtmlPorWhatsapp(String pacoteWhatsapp) {
		try {
			// Lança NameNotFoundException se o pacote não estiver instalado
			getApplicationContext().getPackageManager().getPackageInfo(pacoteWhatsapp, PackageManager.GET_ACTIVITIES);


			String nomeAnexo = "pedido" + numeroPedidoSelecionado + ".html";
			String texto = new EmailPedido(numeroPedidoSelecionado).retornarPedidoFormatado();

			ContextWrapper cw = new ContextWrapper(getApplicationContext());
			File dir = cw.getExternalFilesDir(null);
			File localRoot = new File(dir.getAbsolutePath() + "/argos");
			localRoot.mkdirs();

			File temp = new File(localRoot, nomeAnexo);
			if (temp.exists())
			{
				temp.delete();
			}

			Uri contentUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", temp);

			FileOutputStream fo;
			fo = new FileOutputStream(temp);
			try {
				fo.write(texto.getBytes());
			} finally {
				fo.close();
			}

			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

			final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
			shareIntent.setType("text/html");
			// setPackage limits the chooser to activities of that one package.
			shareIntent.setPackage(pacoteWhatsapp);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(Intent.createChooser(shareIntent, "Compartilhar Pedido"));
		}
		catch (PackageManager.NameNotFoundException e) {
			// A missing first package is retried once with the second name. That call passes a
			// different name, so a second failure ends in the install message instead of looping.
			if (pacoteWhatsapp.equals("com.whatsapp.w4b")) {
				enviarPedidoHtmlPorWhatsapp("com.whatsapp");
			} else {
				Toast.makeText(getApplicationContext(), "Instale o Whatsapp", Toast.LENGTH_LONG).show();
			}
		}
		catch (Throwable t) {
			Toast.makeText(getApplicationContext(), "Ocorreu um erro: " + t.getMessage(), Toast.LENGTH_LONG).show();
		}
	}


	private void enviarPedidoPorWhatsapp(String pacoteWhatsapp)
	{

		final WebView webViewPedido;

		webViewPedido = (WebView) findViewById(R.id.wvPedidoWA_consultapedidos);

		Handler mHandler = new Handler();

		webViewPedido.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int iWidth  = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
						int iHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
						webViewPedido.measure(iWidth, iHeight);

						Bitmap myBitmap = null;
						boolean medido = false;
						try {
							myBitmap = Bitmap.createBitmap(webViewPedido.getMeasuredWidth(), webViewPedido.getMeasuredHeight(), Bitmap.Config.RGBA_F16);
							medido = true;
						}
						catch (Exception e) {
							try {
								myBitmap = Bitmap.createBitmap(webViewPedido.getWidth(), webViewPedido.getHeight(), Bitmap.Config.RGBA_F16);
							}
							catch (Exception e2) { }
							catch (OutOfMemoryError eOut2) {
								Toast.makeText(ConsultaPedidos.this, "Memória insuficiente. Feche outros aplicativos e tente novamente.", Toast.LENGTH_LONG).show();
							}
						}
						catch (OutOfMemoryError eOut) {
							Toast.makeText(ConsultaPedidos.this, "Memória insuficiente. Feche outros aplicativos e tente novamente.", Toast.LENGTH_LONG).show();
						}

						if(myBitmap != null) {
							Canvas canvas = new Canvas(myBitmap);
							webViewPedido.setDrawingCacheEnabled(true);
							webViewPedido.buildDrawingCache(true);
							if (medido) {
								webViewPedido.layout(0, 0, webViewPedido.getMeasuredWidth(), webViewPedido.getMeasuredHeight());
							} else {
								webViewPedido.layout(0, 0, webViewPedido.getWidth(), webViewPedido.getHeight());
							}
							webViewPedido.draw(canvas);

							if (myBitmap != null)
							{
								try {
									getApplicationContext().getPackageManager().getPackageInfo(pacoteWhatsapp, PackageManager.GET_ACTIVITIES);

									FileOutputStream out = null;
									File temp = null;
									String nomeArquivo;
									File sdCard;
									File dir = null;

									nomeArquivo = "pedido" + numeroPedidoSelecionado + ".png";

									sdCard = Environment.getExternalStorageDirectory();
									dir = new File(sdCard.getAbsolutePath() + "/argos");
									dir.mkdirs();
									temp = new File(dir, nomeArquivo);
									if (temp.exists()) {
										temp.delete();
									}

									out = new FileOutputStream(temp);
									myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
									out.flush();
									out.close();
									myBitmap.recycle();

									StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

									final Intent shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temp.getAbsoluteFile()));
									shareIntent.setType("image/png");

									shareIntent.setPackage(pacoteWhatsapp);
									shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									startActivity(Intent.createChooser(shareIntent, "Compartilhar Pedido"));
								}
								catch (PackageManager.NameNotFoundException e) {
									if (pacoteWhatsapp.equals("com.whatsapp.w4b")) {
										enviarPedidoHtmlPorWhatsapp("com.whatsapp");
									} else {
										Toast.makeText(getApplicationContext(), "Instale o Whatsapp", Toast.LENGTH_LONG).show();
									}
								}

								catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, 500);

			}
		});

		String texto = new EmailPedido(numeroPedidoSelecionado).retornarPedidoFormatado();
		webViewPedido.getSettings().setDefaultTextEncodingName("utf-8");
		webViewPedido.loadDataWithBaseURL(null, texto, "text/html", "utf-8", null);
}


	/**
	 * Fills the note dialog with a colored status banner followed by the escaped note text, both
	 * shown in a WebView. Status lookup errors are ignored and leave only the note.
	 */
	private Dialog apresentaDialogObservacao (Dialog dialog)
	{
		dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
		dialog.setContentView (R.layout.dialog_observacao_retorno);
		dialog.setCancelable (false);

		WebView wvObservacao = (WebView) dialog.findViewById(R.id.wvObservacao_dialogobservacaoretorno);

        String pStatus = "";

		try {
			Cursor c = RepositorioStatusPedido.instance().retornarStatusPedido(statusSelecionado);
			if (c != null) {
				if (c.moveToFirst()) {
					String descricaoStatus = c.getString(1);
					// The description is HTML-escaped before it goes into the banner markup.
					pStatus = (descricaoStatus != null) ? TextUtils.htmlEncode(descricaoStatus) : null;
					try {
						String cor = c.getString(2);
						// Colors are stored as "r,g,b". For example, "255,0,0" becomes "ff0000".
						// Any other number of parts leaves the color empty, and a color that can't
						// be split or parsed leaves only the escaped description, with no banner.
						String[] rgb = cor.split(",");
						String corHex = "";
						if (rgb.length == 3) {
							corHex = String.format("%02x%02x%02x", Integer.valueOf(rgb[0]), Integer.valueOf(rgb[1]), Integer.valueOf(rgb[2]));
						}
						pStatus = "<div width=100% style='background-color: " + corHex + "; text-align: center; font-weight: bold;'>" + pStatus + "</div>";
					} catch (Exception e) {

					}
				}
				try {
					c.close();
				} catch (Exception e1) {
				}
			}
		} catch (Exception e) {

		}

		String textoObservacao = (observacaoSelecionada != null) ? observacaoSelecionada : "";
		// The text goes back to plain lines, is HTML-escaped, and then gets its breaks back, so
		// markup typed by the user shows as text while line breaks survive. For example "a<b" CR
		// LF "c" becomes "a<b<br>c" when the dialog is created, then "a<b" LF "c" here, and
		// finally "a&lt;b<br>c".
		textoObservacao = TextUtils.htmlEncode(textoObservacao.replace("<br>", "\n")).replace("\n", "<br>");
		// When no status was found, pStatus stays empty and the note begins after one line break.
		String pObservacao = pStatus + "<br>" + textoObservacao;

		wvObservacao.getSettings().setJavaScriptEnabled (true);
		wvObservacao.setBackgroundColor (Color.parseColor ("#ffffcc"));
		wvObservacao.loadData (pObservacao, "text/html; charset=utf-8", "UTF-8");

		final Button bFechar = (Button) dialog.findViewById (R.id.bFechar_dialogobservacaoretorno);

		bFechar.setOnClickListener (new View.OnClickListener ()
		{			
			@Override
			public void onClick (View v)
			{
				// Removing the dialog makes the next note request rebuild it with the newly
				// selected note and status.
				removeDialog (DIALOG_OBSERVACAO);
				dialog.cancel ();
				dialog.dismiss ();
			}
		});

		return dialog;
	}

}
