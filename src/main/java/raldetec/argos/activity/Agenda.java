/*
 * Shows the sales route for a chosen date range by merging scheduled client visits with the orders
 * placed in that range into one list, plus counts of visits, unvisited and non-positive clients,
 * total value and weight. preencherInformacoes rebuilds the list and totals from the database on
 * each resume and after each change made here: a date pick, a day copy, an exclusion or a "not
 * visited" mark. Tapping a row copies that row's values from its views into shared fields. The row
 * menu and the managed dialogs read those fields to visit, show, repeat, e-mail or share an order.
 * Orders are shared as an HTML file written to app storage or as a PNG captured from a WebView.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.AgendaSimpleAdapter;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioOperacoesPedido;
import raldetec.argos.bd.RepositorioPedido;
import raldetec.argos.bd.RepositorioRoteiro;
import raldetec.argos.bd.RepositorioStatusPedido;
import raldetec.argos.bd.RepositorioVendedor;
import raldetec.argos.entity.AcaoMenu;
import raldetec.argos.entity.dominio.RepetirPrecoEnum;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;
import raldetec.argos.entity.dominio.StatusPedidoEnum;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.EmailPedido;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

/**
 * Uses the managed-dialog API (showDialog, onCreateDialog, onPrepareDialog, removeDialog). Dialogs
 * whose content depends on the tapped row are removed on dismiss, so the next showDialog builds
 * them again from the current fields.
 */
public class Agenda extends ArgosActionBarActivity
{
    /**
     * Action codes stored in AcaoMenu.opcao. The row menu's click handler dispatches on these
     * codes, not on list position, because the set and order of entries changes with the row.
     */
    private static final int MENU_OPCOES_VISITAR = 0;
    private static final int MENU_OPCOES_NAO_VISITAR = 1;
    private static final int MENU_OPCOES_EXIBIR = 2;
    private static final int MENU_OPCOES_DUPLICAR = 3;
    private static final int MENU_OPCOES_EMAIL = 4;
    private static final int MENU_OPCOES_EXCLUIR = 5;
    private static final int MENU_OPCOES_WHATSAPP = 6;
    private static final int MENU_OPCOES_OBSERVACAO = 7;
    
    /**
     * Keys passed to showDialog. A dialog created for a key is cached and shown again as it is
     * until removeDialog is called for that key.
     */
    private static final int DIALOG_CONFIRMACAO_NAO_VISITAR = 0;
    private static final int DIALOG_MENU_OPCOES = 1;
    private static final int DIALOG_DATA_INICIAL_COPIA = 2;
    private static final int DIALOG_ENVIAR_AGENDA = 3;
    private static final int DIALOG_MENU_OPCOES_COPIA = 4;
    private static final int DIALOG_MENU_OPCOES_REPETIR = 5;
    private static final int DIALOG_ERRO_REPETIR = 6;
    private static final int DIALOG_DATA_FINAL_COPIA = 7;
    private static final int DIALOG_OBSERVACAO = 8;

    /**
     * Item ids of the action bar menu. Display order is set separately in onCreateOptionsMenu,
     * where the e-mail entry comes first.
     */
    private static final int MENU_ADICIONAR = 0;
    private static final int MENU_COPIAR = 1;
    private static final int MENU_ENVIAR = 2;
        
    /**
     * Entries of the row menu currently built by montarMenuOpcoes. The adapter's getView reads the
     * icon and the click handler reads the action code by index into this same array, so both
     * depend on it matching the list shown.
     */
    private AcaoMenu[] items;

    private Button bDataInicial;
    private Button bDataFinal;
    
    private ImageButton ibDataInicial;
    private ImageButton ibDataFinal;
    
    /**
     * Rebuilt on every refresh with a fresh list, then set on lvRoteiro again.
     */
    private AgendaSimpleAdapter saLinhaRoteiroPreenchida;
    
    /**
     * Range shown on screen. Both date pickers keep dataInicial from falling after dataFinal.
     */
    private Date dataInicial;
    private Date dataFinal;
    
    /**
     * State of the last tapped row, written by the list click listener and read by the row menu
     * actions and dialogs. dataOperacao is null when the row showed no date, and numeroPedido is
     * "" when it had no order.
     */
    private Date dataOperacao;
    private String codigoCliente;
    private String numeroPedido;
    private String nomeCliente;
    private String observacaoRetorno;
    
    /**
     * Origin and destination days of a route copy, set in turn by the two copy date pickers.
     */
    private Date dataOrigemCopia;
    private Date dataDestinoCopia;
    
    /**
     * Price table and UF of the order being repeated. The Repetir action looks them up, and they
     * are passed to OpcaoRepetirItem when its dialog is built or prepared.
     */
    private String tabelaPedidoDuplicado;
    private String ufPedidoDuplicado;
    
    /**
     * Status text and color string of the tapped row, used by the return-note dialog to draw a
     * colored header.
     */
    public String situacaoPedido = "";
    public String corSituacaoPedido = "";
    
    private ListView lvRoteiro;
    private DatePickerDialog datePickerInicial;
    private DatePickerDialog datePickerFinal;
    private TextView tvTotal;
    private TextView tvTotalVisitas;
    private TextView tvNaoVisitados;
    private TextView tvNaoPositivados;
    private TextView tvValor;
    private TextView tvPeso;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must run before any WebView exists in the process so that WebView.draw renders the whole
        // page and not only the visible part. The PNG capture in enviarPedidoPorWhatsapp relies on
        // this.
        if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) 
            WebView.enableSlowWholeDocumentDraw();
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.agenda);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_agenda);
        
        RelativeLayout rlDataInicial = (RelativeLayout) findViewById(R.id.rlDataInicial_agenda);
        RelativeLayout rlDataFinal = (RelativeLayout) findViewById(R.id.rlDataFinal_agenda);
        
        ibDataInicial = (ImageButton) findViewById(R.id.ibDataInicial_agenda);
        ibDataFinal = (ImageButton) findViewById(R.id.ibDataFinal_agenda);
        bDataInicial = (Button) findViewById(R.id.bDataInicial_agenda);
        bDataFinal = (Button) findViewById(R.id.bDataFinal_agenda);
        lvRoteiro = (ListView) findViewById(R.id.lvRoteiro_agenda);
        tvTotal = (TextView) findViewById(R.id.tvTotal_agenda);
        tvTotalVisitas = (TextView) findViewById(R.id.tvTotalVisitas_agenda);
        tvNaoVisitados = (TextView) findViewById(R.id.tvNaoVisitados_agenda);
        tvNaoPositivados = (TextView) findViewById(R.id.tvNaoPositivados_agenda);
        tvValor = (TextView) findViewById(R.id.tvTotalValor_agenda);
        tvPeso = (TextView) findViewById(R.id.tvPeso_agenda);
        
        // Both ends start from the same value, so the screen opens on a single-day range.
        dataInicial = DataUtil.getDateInicio();
        dataFinal = DataUtil.getDateInicio();
     
        bDataInicial.setText(DataUtil.formataData(dataInicial, null));
        bDataFinal.setText(DataUtil.formataData(dataFinal, null));
        
        // Built once with the starting date. The button listener calls updateDate before each show
        // so the picker opens on the current value.
        datePickerInicial = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
            {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                    // The date is taken only while this picker is on screen, so a set callback
                    // that arrives after the dialog has closed changes nothing.
                    if(datePickerInicial.isShowing())
                    {
            	        // The picker reports months from 0 and DataUtil takes them from 1. Picking
            	        // March gives monthOfYear 2, passed on as 3.
            	        dataInicial = DataUtil.getDateInicio(year, monthOfYear + 1, dayOfMonth);
            	        
                    	bDataInicial.setText(DataUtil.formataData(dataInicial, null));
            	        
            	        // Keeps the range ordered. With a range of the 10th to the 12th, picking
            	        // the 15th as start also moves the end to the 15th.
            	        if (dataInicial.compareTo(dataFinal) > 0)
            	        {
            	            Calendar c = Calendar.getInstance();
            	            c.setTime(dataInicial);
            	            dataFinal = c.getTime();
            	            
            	            bDataFinal.setText(DataUtil.formataData(dataFinal, null));
            	        }
            	        
            	        // Any accepted date change reloads the list and totals for the new range.
            	        preencherInformacoes();
                    }
                }
            }, DataUtil.getAno(dataInicial), DataUtil.getMes(dataInicial) - 1, DataUtil.getDia(dataInicial));
        
        // Mirror of the start picker. Here the start date is the one adjusted when the range would
        // invert.
        datePickerFinal = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
            {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                    if(datePickerFinal.isShowing())
                    {
            	        dataFinal = DataUtil.getDateInicio(year, monthOfYear + 1, dayOfMonth);
            	        
                    	bDataFinal.setText(DataUtil.formataData(dataFinal, null));
            	        
            	        // A new end before the start pulls the start back to the same day. With a
            	        // start on the 15th, picking the 10th as end sets both to the 10th.
            	        if (dataInicial.compareTo(dataFinal) > 0)
            	        {
            	            Calendar c = Calendar.getInstance();
            	            c.setTime(dataFinal);
            	            dataInicial = c.getTime();
            	            
            	            bDataInicial.setText(DataUtil.formataData(dataInicial, null));
            	        }
                    
            	        preencherInformacoes();
                    }
                }
            }, DataUtil.getAno(dataFinal), DataUtil.getMes(dataFinal) - 1, DataUtil.getDia(dataFinal));
        
        bDataInicial.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The other picker may have moved this date since the dialog was built, so the
                    // dialog is synced before it is shown.
                    datePickerInicial.updateDate(DataUtil.getAno(dataInicial), DataUtil.getMes(dataInicial) - 1, DataUtil.getDia(dataInicial));
                    datePickerInicial.show();
                }
            });
        
        ibDataInicial.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The calendar icon only forwards to the date button, so both open the same
                    // picker.
                    bDataInicial.performClick();
                }
            });
        
        bDataFinal.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    datePickerFinal.updateDate(DataUtil.getAno(dataFinal), DataUtil.getMes(dataFinal) - 1, DataUtil.getDia(dataFinal));
                    datePickerFinal.show();
                }
            });
        
        // Same forwarding for the end date icon.
        ibDataFinal.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    bDataFinal.performClick();
                }
            });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Clears the static list position, search text and city and neighborhood filters kept on
        // MeusClientes, so the next visit to that screen starts without them.
        MeusClientes.posicaoClienteAntigo = 0;
        MeusClientes.posicaoLocalAntigo = 0;
        MeusClientes.textoPesquisaAntigo = "";
        MeusClientes.cidadeSelecionadaAntigo = "";
        MeusClientes.bairroSelecionadoAntigo = "";
        MeusClientes.textoPesquisaAntigo = "";
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Marks this screen as the open one in the shared Constantes state.
        Constantes.activityAberta = Agenda.class;
        
        // A client code left in Constantes.codigoClienteRoteiro is consumed here. It is cleared
        // before the insert, so a later resume does not schedule the same client a second time,
        // and the client is scheduled on the end date.
        if (Constantes.codigoClienteRoteiro != null && Constantes.codigoClienteRoteiro.length() > 0)
        {
            String codigoCliente = Constantes.codigoClienteRoteiro;
            Constantes.codigoClienteRoteiro = null;

            /* Programar o cliente para a data final */
            RepositorioRoteiro.instance().inserirRoteiroProgramado(dataFinal, codigoCliente);
        }
       
        // Runs on every resume, so changes made in other screens, such as a new order, show up on
        // return.
        preencherInformacoes();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Without Agenda_PermitirInclusao no items are added, and the bar offers no add, copy or
	    // send action.
	    if (Parametros.Agenda_PermitirInclusao)
	    {
    		menu.add(0, MENU_ENVIAR, 0, "Enviar agenda apresentada por e-mail").setIcon(R.drawable.email_menu);
    		menu.add(0, MENU_ADICIONAR, 1, "Adicionar").setIcon(R.drawable.adicionar_usuario);
    		menu.add(0, MENU_COPIAR, 2, "Copiar").setIcon(R.drawable.copiar_agenda);
	    }
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch(item.getItemId())
	    {
	        case MENU_ADICIONAR:
		    	// The TELA_AGENDA parameter is set before the client list starts. On return,
		    	// onResume schedules any client code found in Constantes.codigoClienteRoteiro.
		    	setParametroBoolean("TELA_AGENDA", true);
		    	
		        comecarNovaActivity(MeusClientes.class, false);
		        
		        break;
		    	
	        case MENU_COPIAR:
	            // Starts the copy flow: a confirmation, then the origin date picker, then the
	            // destination date picker.
	            showDialog(DIALOG_MENU_OPCOES_COPIA);
	            
	            break;
	            
		    case MENU_ENVIAR:
		    	showDialog(DIALOG_ENVIAR_AGENDA);
		    	
		    	break;
	    }

		return super.onContextItemSelected(item);
	}
	
	/**
	 * Rebuilds the list in two passes. Route rows come first, then history orders whose numbers
	 * are not yet listed. The rows are then sorted by order number and bound to a new adapter, the
	 * click listener is attached, and the counters and labels are refreshed from the running
	 * totals.
	 */
	private void preencherInformacoes()
	{
	    List<HashMap<String, String>> listaRoteiro = new ArrayList<HashMap<String, String>>();
	    HashMap<String, String> linhaRoteiro = null;
	    
	    // Running totals. A row with value above zero is a visit and adds to the total value. A
	    // route row at zero is either not visited (still scheduled) or not positive. A history row
	    // at zero is always counted as not positive.
	    int visitas = 0;
        int naoVisitados = 0;
        int naoPositivados = 0;
	    double valor = 0;
	    double valorTotal = 0;
	    double peso = 0;
	    String codigoClienteCursor;
	    String numeroPedido;
        String statusPedido;
        String situacao;
        String corSituacao;
	    String data;
	    
	    // Order numbers already placed in the list. It keeps an order that is both on the route
	    // and in the history from being listed twice.
	    Map<String, Boolean> pedidosPrincipais = new HashMap<String, Boolean>();
	    
        // Attaches the orders database to the main one so consultarRoteiro can read both. It is
        // detached again right after that cursor is closed.
        Repositorio.attach("Argos.db3", "ArgosPedidos.db3", "/data/data/raldetec.argos/databases/");
        
	    // Columns read by index: 0 to 2 are the ids and client code, 3 and 4 the two client names,
	    // 5 the value, 6 and 14 the status name, 7 the order number, 9 the date, 10 and 15 the
	    // color, 11 and 13 the status code, 12 the weight, and 16 to 19 the ERP number, cuts,
	    // return note and payment.
	    Cursor c = RepositorioRoteiro.instance().consultarRoteiro(dataInicial, dataFinal);
	    
	    if (c != null)
	    {
    	    while (c.moveToNext())
    	    {
    	        linhaRoteiro = new HashMap<String, String>();
        
    	        linhaRoteiro.put("idRoteiro", c.getString(0));
    	        linhaRoteiro.put("idCliente", c.getString(1));
    	        linhaRoteiro.put("codigoCliente", c.getString(2));
    	        
    	        // 'R' shows the name in column 3. Any other setting shows column 4.
    	        if (Parametros.Cliente_NomeExibicao == 'R')
    	            linhaRoteiro.put("cliente", c.getString(3));
    	        else
    	            linhaRoteiro.put("cliente", c.getString(4));
    	        
    	        valor = c.getDouble(5);
    	        linhaRoteiro.put("valor", "" + valor);
    	        
    	        // Column 14 takes precedence over column 6 when it holds non-blank text. The same
    	        // rule picks the status code (13 over 11) and the color (15 over 10).
    	        situacao = (c.getString(14) == null || c.getString(14).trim().equals("")) ? c.getString(6) : c.getString(14);
    	        linhaRoteiro.put("situacao", situacao);
    	        
    	        numeroPedido = c.getString(7);
    	        linhaRoteiro.put("numeroPedido", numeroPedido);
    	        
    	        // Only non-empty order numbers are recorded, so schedule-only rows never block
    	        // history rows.
    	        if(numeroPedido != null && numeroPedido.length() > 0)
    	            pedidosPrincipais.put(numeroPedido, true);
    	        
    	        statusPedido = (c.getString(13) == null || c.getString(13).trim().equals("")) ? c.getString(11) : c.getString(13);
    	        
        	    // Example: three rows with value 150, value 0 with the scheduled status code, and
        	    // value 0 with any other status give 1 visit, 1 not visited and 1 not positive, a
        	    // total of 3 and a value of 150.
        	    if (valor > 0)
        	    {
    	            visitas++;
    	            
    	            valorTotal += valor;
        	    }
        	    else if (StatusPedidoEnum.AGENDADO.getCodigo().equals(statusPedido))
        	        naoVisitados++;
        	    else
        	        naoPositivados++;
        	    
        	    // Stored as yyyy-MM-dd HH:mm:ss and shown in DataUtil's default format. A row with
        	    // a blank date gets no "data" key, and the click listener then leaves dataOperacao
        	    // null.
        	    data = c.getString(9);
    	            
                if (data != null && !data.trim().equals(""))
                    linhaRoteiro.put("data", DataUtil.formataData(DataUtil.transformaDate(data, "yyyy-MM-dd HH:mm:ss"), null));
    
                corSituacao = (c.getString(15) == null || c.getString(15).trim().equals("")) ? c.getString(10) : c.getString(15);
                linhaRoteiro.put("corSituacao", corSituacao);
                
        	    // Weight is summed for every route row, whatever its value.
        	    peso += c.getDouble(12);
                
                linhaRoteiro.put("pedidoERP", c.getString(16));
                linhaRoteiro.put("cortes", c.getString(17));
                linhaRoteiro.put("observacaoRetorno", c.getString(18));
                linhaRoteiro.put("formaPagamento", c.getString(19));
    
                listaRoteiro.add(linhaRoteiro);
    	    }
    	    
    	    c.close();
	    }
	    
        // Detached before the history query, which is run without the orders file attached.
        Repositorio.detach("Argos.db3");
	    
        // Builds a map from status code to the name and color joined by six commas. It also keeps
        // the name and color of the sold and not-sold statuses, which are used for history rows
        // that carry no status of their own.
        Cursor dadosStatus = RepositorioStatusPedido.instance().listarStatusPedido();
        
        Map<String, String> statusDetalhes = new HashMap<String, String>();
        
        String situacaoVendido = null;
        String corVendido = null;
        String situacaoNaoVendido = null;
        String corNaoVendido = null;
        
        String[] dados;
        
        if (dadosStatus != null)
        {
            while(dadosStatus.moveToNext())
            {
                statusDetalhes.put(dadosStatus.getString(0), dadosStatus.getString(1) + ",,,,,," +
                                                             dadosStatus.getString(2));
                
                if (StatusPedidoEnum.VENDA_REALIZADA.getCodigo().equals(dadosStatus.getString(0)))
                {
                    situacaoVendido = dadosStatus.getString(1);
                    corVendido = dadosStatus.getString(2);
                }
                else if (StatusPedidoEnum.NAO_VENDEU.getCodigo().equals(dadosStatus.getString(0)))
                {
                    situacaoNaoVendido = dadosStatus.getString(1);
                    corNaoVendido = dadosStatus.getString(2);
                }
            }            
            
            dadosStatus.close();
        }
            
        // Tells whether the history query with return columns succeeded. Column positions below
        // depend on it.
        boolean transferidoRSPED = true;
            
        // Tries the query that also returns the return fields. If it throws, the plain query is
        // used and transferidoRSPED becomes false, which moves the weight from column 6 to 5 and
        // the payment from column 10 to 6.
        try 
        {
            c = RepositorioPedido.instance().consultarHistoricoPorDataInicioComRetorno(dataInicial, dataFinal);
        } 
        catch (Throwable e) 
        {
            c = RepositorioPedido.instance().consultarHistoricoPorDataInicio(dataInicial, dataFinal);
            
            transferidoRSPED = false;
        }
        
    	if (c != null)
    	{
    	    while (c.moveToNext())
    	    {
        	    numeroPedido = c.getString(3);
        	    
        	    // Skips orders already shown from the route pass, or already added earlier in this
        	    // pass.
        	    if (pedidosPrincipais.get(numeroPedido) == null)
        	    {
            	    linhaRoteiro = new HashMap<String, String>();
            	    
            	    // A history row has no route entry, so both ids are empty.
            	    linhaRoteiro.put("idRoteiro", "");
            	    linhaRoteiro.put("idCliente", "");
            	    
            	    codigoClienteCursor = c.getString(1);
            	    linhaRoteiro.put("codigoCliente", codigoClienteCursor);
                    // The displayed name comes from the client table by code, not from the
                    // Cliente_NomeExibicao choice used for route rows.
                    linhaRoteiro.put("cliente", RepositorioCliente.instance().retornarNomeCliente(codigoClienteCursor));
                    
                    valor = c.getDouble(2);
                    linhaRoteiro.put("valor", "" + valor);
                    linhaRoteiro.put("numeroPedido", numeroPedido);
                    
                    data = c.getString(4);
                    
                    if (data != null && !data.trim().equals(""))
                        linhaRoteiro.put("data", DataUtil.formataData(DataUtil.transformaDate(data, "yyyy-MM-dd HH:mm:ss"), null));

                    if (transferidoRSPED)
                    {
                        statusPedido = c.getString(5);
                        
                        if (statusPedido != null && !statusPedido.trim().equals(""))
                        {
                            // For a stored value "X,,,,,,Y", dados[0] is X (the status name) and
                            // dados[1] is Y (the color).
                            dados = statusDetalhes.get(statusPedido).split(",,,,,,");
                            
                            situacao = dados[0];
                            corSituacao = dados[1];
                        }
                        else if (valor > 0)
                        {
                            situacao = situacaoVendido;
                            corSituacao = corVendido;
                        }
                        else
                        {
                            situacao = situacaoNaoVendido;
                            corSituacao = corNaoVendido;
                        }
                        
                        peso += c.getDouble(6);
                    }
                    else
                    {
                        // Without return columns there is no status code, so only the value
                        // decides between sold and not sold.
                        if (valor > 0)
                        {
                            situacao = situacaoVendido;
                            corSituacao = corVendido;
                        }
                        else
                        {
                            situacao = situacaoNaoVendido;
                            corSituacao = corNaoVendido;
                        }
                        
                        peso += c.getDouble(5);
                    }
                    
                    linhaRoteiro.put("situacao", situacao);
                    linhaRoteiro.put("corSituacao", corSituacao);
                    
                    if (transferidoRSPED)
                    {
                        linhaRoteiro.put("pedidoERP", c.getString(7));
                        linhaRoteiro.put("cortes", c.getString(8));
                        linhaRoteiro.put("observacaoRetorno", c.getString(9));
                        linhaRoteiro.put("formaPagamento", c.getString(10));
                    }
                    else
                    {
                        // Defaults used when the return fields could not be read: no ERP number,
                        // zero cuts and no note.
                        linhaRoteiro.put("pedidoERP", "");
                        linhaRoteiro.put("cortes", "0");
                        linhaRoteiro.put("observacaoRetorno", "");
                        linhaRoteiro.put("formaPagamento", c.getString(6));
                    }
        
                    // Marks the order as listed, so a repeated number later in the history is
                    // skipped.
                    pedidosPrincipais.put(numeroPedido, true);
                    
                    if (valor > 0)
                    {
                        visitas++;
                        
                        valorTotal += valor;
                    }
                    else 
                        naoPositivados++;
        
                    listaRoteiro.add(linhaRoteiro);
        	    }
    	    }
    	    
    	    c.close();
    	}
    	
    	// The weight label appears only for a positive total. INVISIBLE keeps its space in the
    	// layout.
    	if(peso > 0)
    	{
    		tvPeso.setVisibility(View.VISIBLE);
    		tvPeso.setText("Peso: " + Formatador.formataValor(peso) + "kg");
    	}
    	else
    		tvPeso.setVisibility(View.INVISIBLE);
    	
    	// Sorts numerically by order number. Rows without one get 99999999 and go after the
    	// numbered rows, so "120", "" and "35" end up as 35, 120, then the empty one.
    	Collections.sort(listaRoteiro, new Comparator<HashMap<String, String>>()
            {
                public int compare(HashMap<String, String> m1, HashMap<String, String> m2)
                {
                	String numeroPedido1 = m1.get("numeroPedido");
                	
                	if(numeroPedido1 == null || numeroPedido1.length() == 0)
                		numeroPedido1 = "99999999";
                	
                	String numeroPedido2 = m2.get("numeroPedido");
                	
                	if(numeroPedido2 == null || numeroPedido2.length() == 0)
                		numeroPedido2 = "99999999";
                	
                    return Integer.valueOf(numeroPedido1).intValue() - Integer.valueOf(numeroPedido2).intValue();
                }
            });

    	// Each key in the first array is shown in the view at the same position of the second. The
    	// click listener reads the row's values back from these same view ids.
    	saLinhaRoteiroPreenchida = new AgendaSimpleAdapter(this,
                                                           listaRoteiro,
                                                           R.layout.linharoteiro,
                                                           new String[]
                                                           {
                                                               "idRoteiro", "idCliente", "codigoCliente", "cliente", "valor", "situacao", "corSituacao", "numeroPedido", "data", "pedidoERP", "cortes", "observacaoRetorno", "formaPagamento"
                                                           },
                                                           new int[]
                                                           {
                                                               R.id.tvIdRoteiro_linharoteiro, R.id.tvIdCliente_linharoteiro, R.id.tvCodigoCliente_linharoteiro, R.id.tvCliente_linharoteiro, R.id.tvValor_linharoteiro, R.id.tvSituacao_linharoteiro, R.id.tvCorSituacao_linharoteiro, R.id.tvNumeroPedido_linharoteiro, R.id.tvDataPedido_linharoteiro, R.id.tvNumeroPedidoERP_linharoteiro, R.id.tvCortes_linharoteiro, R.id.tvObservacao_linharoteiro, R.id.tvPagamento_linharoteiro
                                                           });

    	lvRoteiro.setAdapter(saLinhaRoteiroPreenchida);

    	// The values are read back from the tapped row's text views, not from the list data, so
    	// they must stay bound by the adapter above.
    	lvRoteiro.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
    	        public void onItemClick(AdapterView<?> a, View v, int position, long id)
    	        {
    	            nomeCliente = ((TextView) v.findViewById(R.id.tvCliente_linharoteiro)).getText().toString();
    	            
    	            String codigo = ((TextView) v.findViewById(R.id.tvCodigoCliente_linharoteiro)).getText().toString();

                    // An empty code keeps the previously selected codigoCliente.
                    if(codigo != null && codigo.length() > 0)
                        codigoCliente = codigo;
    	            
    	            // Reset first, so a row with no order number leaves "", which makes
    	            // montarMenuOpcoes offer the schedule actions.
    	            Agenda.this.numeroPedido = "";
    	            
    	            TextView tvNumeroPedido = (TextView) v.findViewById(R.id.tvNumeroPedido_linharoteiro);
    	            
    	            if (tvNumeroPedido != null && tvNumeroPedido.getText() != null && tvNumeroPedido.getText().toString().length() > 0)
    	                Agenda.this.numeroPedido = tvNumeroPedido.getText().toString();
    	
    	            TextView tvData = (TextView) v.findViewById(R.id.tvDataPedido_linharoteiro);
    	            
    	            // Parsed with DataUtil's default format, the same format used when filling
    	            // "data". The date and the client code together identify the scheduled entry
    	            // for exclusion or a "not visited" mark.
    	            if (tvData != null && tvData.getText() != null && tvData.getText().toString().length() > 0)
    	                dataOperacao = DataUtil.transformaDate(tvData.getText().toString(), null);
    	            else
    	                dataOperacao = null;
    	            
    	            // Taken raw here. The observation dialog converts its line breaks to HTML when
    	            // it is built.
    	            observacaoRetorno = ((TextView) v.findViewById(R.id.tvObservacao_linharoteiro)).getText().toString();

    	            situacaoPedido = ((TextView) v.findViewById(R.id.tvSituacao_linharoteiro)).getText().toString();
                    corSituacaoPedido = ((TextView) v.findViewById(R.id.tvCorSituacao_linharoteiro)).getText().toString();

    	            // The menu is rebuilt for this row because the previous one was removed on
    	            // dismiss.
    	            showDialog(DIALOG_MENU_OPCOES);
    	        }
            });
    	
    	tvTotalVisitas.setText("" + visitas);
        tvNaoVisitados.setText("" + naoVisitados);
        tvNaoPositivados.setText("" + naoPositivados);
        // The total is the sum of the three counters, so each listed row is counted once.
        tvTotal.setText("" + (naoPositivados + naoVisitados + visitas));
        tvValor.setText(Formatador.formataValor(valorTotal));
	}
	
	/**
	 * Builds a dialog the first time its key is shown. Later shows reuse it unless it was removed,
	 * so values that must be current are read inside the listeners at click time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    AlertDialog.Builder builder;
	    
		switch (id)
		{
		    // On confirmation, marks the scheduled entry for dataOperacao and codigoCliente with
		    // the not-sold status. It then clears dataOperacao and reloads the list.
		    case DIALOG_CONFIRMACAO_NAO_VISITAR:
		        builder = new AlertDialog.Builder(this);
		        
		        builder = new AlertDialog.Builder(this);
		        builder.setMessage("Deseja realmente marcar o cliente como não visitado?")
                       .setCancelable(false)
                       .setPositiveButton("Sim", new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   RepositorioRoteiro.instance().atualizarStatusPedidoProgramado(dataOperacao, codigoCliente, StatusPedidoEnum.NAO_VENDEU.getCodigo());

                                   dataOperacao = null;
                                   
                                   preencherInformacoes();
                               }
                           })
                       .setNegativeButton("Não", new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                    dialog.cancel();
                               }
                           });

                return builder.create();
                
		    // Built from the current row's fields. Removing it on dismiss makes the next tap
		    // rebuild it with the entries for the new row.
		    case DIALOG_MENU_OPCOES:
                Dialog dialog = montarMenuOpcoes(null);
		        
		        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            removeDialog(DIALOG_MENU_OPCOES);
                        }
                    });
		        
		        return dialog;
		        
		    // Confirms before sending the route of the displayed range by e-mail.
		    case DIALOG_ENVIAR_AGENDA:
		        builder = new AlertDialog.Builder(this);
		        
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Deseja enviar e-mail com o roteiro do período apresentado?")
                       .setCancelable(false)
                       .setPositiveButton("Sim", new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   enviarAgendaPorEmail();
                               }
                           })
                       .setNegativeButton("Não", new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                    dialog.cancel();
                               }
                           });

                return builder.create();
                
		    // The two copy dates are cleared before this confirmation is built, so a copy cannot
		    // run with dates left over from an earlier pick.
		    case DIALOG_MENU_OPCOES_COPIA:
		        dataOrigemCopia = null;
		        dataDestinoCopia = null;
		        
		        builder = new AlertDialog.Builder(this);
		        
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Serão apresentados dois calendários. No primeiro escolha a data a ser copiada e no segundo escolha a data destino da cópia. Deseja continuar?")
                       .setCancelable(false)
                       .setPositiveButton("Sim", new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   showDialog(DIALOG_DATA_INICIAL_COPIA);
                               }
                           })
                       .setNegativeButton("Não", new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                    dialog.cancel();
                               }
                           });

                return builder.create();

		    // Lets the user choose how to repeat the order. It is removed on dismiss and also
		    // refreshed in onPrepareDialog.
		    case DIALOG_MENU_OPCOES_REPETIR:   
                dialog = new Dialog(this);
    
		        OpcaoRepetirItem.ajustarDialog(dialog, null, null, this, numeroPedido, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, false);
		        
		        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            removeDialog(DIALOG_MENU_OPCOES_REPETIR);
                        }
                    });
		        
		        return dialog;
		        
		    // Its key is handed to the repeat helpers, which show it when the order cannot be
		    // repeated under the current price table.
		    case DIALOG_ERRO_REPETIR:
                builder = new AlertDialog.Builder(this);
    
                builder.setMessage("Não foi possível repetir o pedido selecionado. Existem inconsistências com a tabela de preços atual.")
                       .setCancelable(false)
                       .setNeutralButton("Ok", new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int arg1)
                               {
                                   dialog.cancel();
                               }
                           });
                
                return builder.create();
                
		    // Origin date picker, opening on the range start. GregorianCalendar takes the picker's
		    // 0-based month directly and gives midnight of that day, then the destination picker
		    // is shown.
		    case DIALOG_DATA_INICIAL_COPIA:
                return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
                    {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                        {
                        	dataOrigemCopia = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                        	
                        	showDialog(DIALOG_DATA_FINAL_COPIA);
                        }
                    }, DataUtil.getAno(dataInicial), DataUtil.getMes(dataInicial) - 1, DataUtil.getDia(dataInicial));
		        
		    // Destination date picker, opening on the range end. It copies the origin day's route
		    // to the chosen day and reloads the list.
		    case DIALOG_DATA_FINAL_COPIA:
                return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
                    {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                        {
                            dataDestinoCopia = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                            
                            // Both dates must be set. The origin can be missing if this picker is
                            // shown without the previous step.
                            if (dataOrigemCopia == null || dataDestinoCopia == null)
                                Toast.makeText(Agenda.this, "Datas não foram selecionadas corretamente", Toast.LENGTH_SHORT).show();
                            else
                            {
                                RepositorioRoteiro.instance().copiarAgendaAnterior(dataOrigemCopia, dataDestinoCopia);
                                
                                preencherInformacoes();
                            }
                        }
                    }, DataUtil.getAno(dataFinal), DataUtil.getMes(dataFinal) - 1, DataUtil.getDia(dataFinal));
                    
		    // Converts the note to HTML line breaks before building the dialog. An empty note is
		    // replaced by a fixed message.
		    case DIALOG_OBSERVACAO:
		        if (observacaoRetorno == null || observacaoRetorno.length() == 0)
		            observacaoRetorno = "Não possui observação";

		        // With "a\r\nb" the \n becomes <br> and the \r is dropped, giving "a<br>b". A note
		        // with only "a\rb" also gives "a<br>b".
		        if (observacaoRetorno.contains("\n"))
		        {
		            observacaoRetorno = observacaoRetorno.replace("\n", "<br>");
                    observacaoRetorno = observacaoRetorno.replace("\r", "");
		        }
		        else
		            observacaoRetorno = observacaoRetorno.replace("\r", "<br>");
		        
		        return apresentaDialogObservacao(new Dialog(this));
		}
	    
		// Unknown keys get no dialog.
		return null;
	}
	
	/**
	 * Chooses the row actions from the selected row. A row without an order gets visit, not visit
	 * and, if inclusion is allowed, delete. A row with an order gets show, repeat, e-mail and
	 * share, plus the return note when one exists.
	 */
	private Dialog montarMenuOpcoes(Dialog dialog)
	{
		AlertDialog.Builder builderMenuOpcoes = new AlertDialog.Builder(this);
        
        if (numeroPedido == null || numeroPedido.length() == 0)
        {
            if (Parametros.Agenda_PermitirInclusao)
            {
                items = new AcaoMenu[] {
                new AcaoMenu("Visitar", R.drawable.visitar, MENU_OPCOES_VISITAR),
                new AcaoMenu("Não visitar", R.drawable.nao_visitar, MENU_OPCOES_NAO_VISITAR),
                new AcaoMenu("Excluir Roteiro", R.drawable.excluir, MENU_OPCOES_EXCLUIR) };
            }
            else
            {
                items = new AcaoMenu[] {
                new AcaoMenu("Visitar", R.drawable.visitar, MENU_OPCOES_VISITAR),
                new AcaoMenu("Não visitar", R.drawable.nao_visitar, MENU_OPCOES_NAO_VISITAR) };
            }
        }
        else
        {
            // The return-note entry is offered only when the note has non-blank text.
            if (observacaoRetorno != null && observacaoRetorno.trim().length() > 0)
            {
                items = new AcaoMenu[] {
                new AcaoMenu("Exibir", R.drawable.exibir, MENU_OPCOES_EXIBIR),
                new AcaoMenu("Repetir", R.drawable.repetir, MENU_OPCOES_DUPLICAR),
                new AcaoMenu("Enviar e-mail", R.drawable.email, MENU_OPCOES_EMAIL),
                new AcaoMenu("Enviar por Whatsapp", R.drawable.whatsapp, MENU_OPCOES_WHATSAPP),
                new AcaoMenu("Obs Retorno", R.drawable.observacao, MENU_OPCOES_OBSERVACAO) };
            }
            else
            {
                items = new AcaoMenu[] {
                new AcaoMenu("Exibir", R.drawable.exibir, MENU_OPCOES_EXIBIR),
                new AcaoMenu("Repetir", R.drawable.repetir, MENU_OPCOES_DUPLICAR),
                new AcaoMenu("Enviar e-mail", R.drawable.email, MENU_OPCOES_EMAIL),
                new AcaoMenu("Enviar por Whatsapp", R.drawable.whatsapp, MENU_OPCOES_WHATSAPP) };
            }
        }
        
        // Standard dialog list item whose text view also shows the action's icon on the left.
        ArrayAdapter < AcaoMenu > adapterMenuOpcoes = new ArrayAdapter < AcaoMenu > (this,
                android.R.layout.select_dialog_item, android.R.id.text1, items)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);

                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                // A 5 dp gap converted to pixels with rounding. At density 1.5 this gives
                // (int)(7.5 + 0.5) = 8 px.
                tv.setCompoundDrawablePadding((int) (5 * getResources().getDisplayMetrics().density + 0.5f));
                return v;
            }
        };

        // The tapped row's client name is the menu title.
        builderMenuOpcoes.setTitle(nomeCliente);
        
        builderMenuOpcoes.setAdapter(adapterMenuOpcoes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    // Switches on the stored action code, so changes to the entry list do not
                    // break the dispatch.
                    switch (items[item].opcao)
                    {
                        // Starts a new order for the row's client. The client code is stored as a
                        // parameter before Pedido starts.
                        case MENU_OPCOES_VISITAR:
                            setParametroString("CODIGO_CLIENTE", codigoCliente);

                            /* Alterar o status do rascunho para novo pedido */
                            Constantes.situacaoRascunho = SituacaoRascunhoEnum.NOVO_PEDIDO;
                            // The draft is switched to new-order mode and deleted before Pedido
                            // starts, so the new order does not open on leftover draft data.
                            RepositorioOperacoesPedido.instance().excluirRascunho();
                            
                            dialog.cancel();

                            comecarNovaActivity(Pedido.class, false);
                            
                            break;

                        // Copies the selected order into the draft in display mode before opening
                        // Pedido on it.
                        case MENU_OPCOES_EXIBIR:
                            Constantes.situacaoRascunho = SituacaoRascunhoEnum.EXIBIR_PEDIDO;
                            
                            dialog.cancel();
                            
                            RepositorioOperacoesPedido.instance().copiarPedidoRascunho(numeroPedido, true);
                            
                            comecarNovaActivity(Pedido.class, false);
                            
                            break;
                            
                        case MENU_OPCOES_EMAIL:
                            enviarPedidoPorEmail();
                            
                            break;
                            
                        // Looks up the order's client (column 4) and price table (column 10), then
                        // the client's UF. These are stored in fields that the repeat dialog also
                        // reads.
                        case MENU_OPCOES_DUPLICAR:
                            
                            String codigoClientePedido = null;

                            Cursor c = RepositorioPedido.instance().consultarPedidoNumero(numeroPedido);

                            if (c != null)
                            {
                                if (c.moveToFirst())
                                {
                                    codigoClientePedido = c.getString(4);
                                    tabelaPedidoDuplicado = c.getString(10);
                                }
                               
                                c.close();
                            }

                            // If the order was not found, a null client code is passed and the UF
                            // keeps its previous value.
                            Cursor cliente = RepositorioCliente.instance().retornarClientePeloCodigo(codigoClientePedido, RepositorioCliente.COL_UF);
                            					 
                            if (cliente != null)
                            {
                                if (cliente.moveToFirst())
                                	ufPedidoDuplicado = cliente.getString(0);

                                cliente.close();
                            }
                            
                            // The setting picks the repeat mode: 'P' price, 'D' discount, 'T'
                            // everything, 'S' asks in a dialog unless promoter mode is on, and 'N'
                            // or any other value, including 'S' in promoter mode, repeats
                            // quantities only.
                            if (Parametros.Pedido_PerguntaRepeticao == 'P')
                            	Util.opcaoRepeticaoItens(Agenda.this, numeroPedido, RepetirPrecoEnum.REPETIR_PRECO, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, false);
                            else if (Parametros.Pedido_PerguntaRepeticao == 'D')
                            	Util.opcaoRepeticaoItens(Agenda.this, numeroPedido, RepetirPrecoEnum.REPETIR_DESCONTO, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, false);
                            else if (Parametros.Pedido_PerguntaRepeticao == 'T')
                                Util.opcaoRepeticaoItens(Agenda.this, numeroPedido, RepetirPrecoEnum.TUDO, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, false);
                            else if (Parametros.Pedido_PerguntaRepeticao == 'S' && !Parametros.Pedido_ModoPromotor)
                                showDialog(DIALOG_MENU_OPCOES_REPETIR);
                            else if (Parametros.Pedido_PerguntaRepeticao == 'N')
                            	Util.opcaoRepeticaoItens(Agenda.this, numeroPedido, RepetirPrecoEnum.QUANTIDADE, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, false);
                            else
                            	Util.opcaoRepeticaoItens(Agenda.this, numeroPedido, RepetirPrecoEnum.QUANTIDADE, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, false);

                            break;
                            
		                // Removes the scheduled entry for the row's date and client, then reloads
		                // the list.
		                case MENU_OPCOES_EXCLUIR:
		                    /* Excluir um cliente da agenda */
		                    RepositorioRoteiro.instance().excluirRoteiroProgramado(dataOperacao, codigoCliente);
		                    
                            dataOperacao = null;
                            
                            preencherInformacoes();
                            
		                    break;
		                    
                        // Asks for confirmation before marking the client as not visited.
                        case MENU_OPCOES_NAO_VISITAR:
                            showDialog(DIALOG_CONFIRMACAO_NAO_VISITAR);
                            
                            break;
                            
                        // Shares the order as an HTML file, first trying the package name
                        // "com.whatsapp.w4b".
                        case MENU_OPCOES_WHATSAPP:
                            enviarPedidoHtmlPorWhatsapp("com.whatsapp.w4b");
                            
                            break;
                            
		                // Shows the row's status and return note.
		                case MENU_OPCOES_OBSERVACAO:
		                    showDialog(DIALOG_OBSERVACAO);
		                    
		                    break;
                    }
                }
            });

        return builderMenuOpcoes.create();
	}
	
	/**
	 * Runs before each show of a cached dialog. The repeat dialog is re-adjusted here so it uses
	 * the current order, price table and UF.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	    super.onPrepareDialog(id, dialog);

	    switch (id)
	    {
	        case DIALOG_MENU_OPCOES_REPETIR:
	            OpcaoRepetirItem.ajustarDialog(dialog, null, null, this, numeroPedido, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, false);
	            
	            break;
	    }
	}
	
	/**
	 * Sends the route of the displayed range as plain e-mail text to the seller's supervisor.
	 */
	private void enviarAgendaPorEmail()
    {
        String emailSupervisor = "";

        try
        {
            // Any failure in the lookup leaves an empty recipient, and the user can then fill one
            // in the mail app.
            emailSupervisor = RepositorioVendedor.instance().consultarEmailSupervisor(Constantes.codigoVendedor);
        }
        catch (Exception e)
        {
            emailSupervisor = "";
        }

        if(emailSupervisor == null)
        	emailSupervisor = "";
        
        String nomeVendedor = RepositorioVendedor.instance().consultarNomeVendedor(Constantes.codigoVendedor);
        
        try
        {
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailSupervisor });
            // The subject carries the range, for example "ARGOS - Agenda 01/03 à 05/03 - Vendedor
            // 12 - name", in DataUtil's default date format.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ARGOS - Agenda " + DataUtil.formataData(dataInicial, null) + " à " + DataUtil.formataData(dataFinal, null) + " - Vendedor " + Constantes.codigoVendedor + " - " + nomeVendedor);
            sendIntent.putExtra(Intent.EXTRA_TEXT, RepositorioRoteiro.instance().retornarRoteiroFormatado(dataInicial, dataFinal));

            // A chooser is shown, so the user picks the mail app. The message/rfc822 type narrows
            // the list to mail handlers.
            startActivity(Intent.createChooser(sendIntent, "Enviar e-mail..."));
        }
        catch (ActivityNotFoundException e)
        {
            // Failures are reported as a short toast, and the screen stays as it was.
            Toast.makeText(Agenda.this, "Você não possui cliente de e-mail instalado", Toast.LENGTH_SHORT).show();
        }
        catch (Throwable t)
        {
            Toast.makeText(Agenda.this, "Ocorreu um erro: " + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    } 
	
	/**
	 * Writes the selected order as HTML to a file and opens a mail intent with it attached,
	 * addressed to the order's client.
	 */
	private void enviarPedidoPorEmail()
    {
	    Cursor c;
	    String emailCliente = "";
	    
	    // Column 4 of the order row holds the client code used to find the e-mail address. A
	    // missing order or a failed lookup leaves the recipient empty.
	    c = RepositorioPedido.instance().consultarPedidoNumero(numeroPedido);
	    
	    try
        {
	    	if(c != null && c.moveToFirst())
	    	{
	    		emailCliente = RepositorioCliente.instance().retornarEmailCliente(c.getString(4));
	    		
            	c.close();
	    	}
        }
        catch (Exception e)
        {
            emailCliente = "";
        }
	    
	    try
        {
        	if(emailCliente == null)
            	emailCliente = "";
	        
	        // One file per order number, overwritten on each send.
	        String nomeArquivo = "pedido" + numeroPedido + ".html";

	        EmailPedido emailPedido = new EmailPedido(numeroPedido);
	        
	        String pedidoFormatado = emailPedido.retornarPedidoFormatado();
            
	        // Files go under the app's external files directory in an argos subfolder.
	        ContextWrapper cw = new ContextWrapper(getApplicationContext());
	        File directory = cw.getExternalFilesDir(null);
	        File diretorio = new java.io.File(directory.getAbsolutePath() +"/argos");
	        
	        diretorio.mkdirs();
	        
	        File arquivo = new File(diretorio, nomeArquivo);
            
            // Any previous file for the same order is deleted before the new content is written.
            if (arquivo.exists()) arquivo.delete (); 
	        
            Uri uri = FileProvider.getUriForFile(Agenda.this, getApplicationContext().getPackageName() + ".provider", arquivo);

	        FileOutputStream stream = new FileOutputStream(arquivo);
	        
	        try {
	            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
	            stream.write(pedidoFormatado.getBytes());
	        } finally {
	            stream.close();
	        }
	
	        // Replaces the process-wide StrictMode VM policy with one that detects nothing.
	        final StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
	        StrictMode.setVmPolicy(policy);
	        
	        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("text/html");
	            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailCliente });
	            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + Parametros.Geral_NomeEmpresa + "] Pedido " + numeroPedido);
	            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
	            sendIntent.putExtra(Intent.EXTRA_TEXT, "Segue o Pedido " + numeroPedido + " em anexo");
	        
	        try
	        {
	            // Started directly, without a chooser, so the system resolves a handler for
	            // text/html sends.
	            startActivity(sendIntent);
	        }
	        catch (ActivityNotFoundException e)
	        {
	            Toast.makeText(Agenda.this, "Você não possui cliente de e-mail instalado.", Toast.LENGTH_SHORT).show();
	        }
	        catch (Throwable t)
	        {
	            Toast.makeText(Agenda.this, "Ocorreu um erro: " + t.getMessage(), Toast.LENGTH_SHORT).show();
	        }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Renders the order's HTML in the screen's hidden-in-layout WebView, captures it into a bitmap
     * once loaded, saves it as a PNG and shares it with the given package.
     */
    private void enviarPedidoPorWhatsapp(final String packageName)
    {
        final WebView webVieww = (WebView) findViewById(R.id.wvPedidoWA_agenda);

        // The Handler posts to the looper of the thread that calls this method. The delayed
        // capture runs there.
        final Handler mHandler = new Handler();
        
        webVieww.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // Waits 500 ms after the page reports finished before capturing, giving the
                    // WebView time to draw its content.
                    mHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // UNSPECIFIED specs let the WebView measure its full content size,
                                // not the size it has on screen.
                                int iWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                int iHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                
                                webVieww.measure(iWidth, iHeight);
                                
                                Bitmap b = null;
                                boolean ajustar = false;
                                
                                try
                                {
                                    // First try is a bitmap of the full measured content. ajustar
                                    // records that the layout must be resized to match.
                                    b = Bitmap.createBitmap(webVieww.getMeasuredWidth(), webVieww.getMeasuredHeight(), Bitmap.Config.RGBA_F16);

                                    ajustar = true;
                                }
                                catch (java.lang.Exception e1)
                                {
                                    try
                                    {
                                        // If that size fails, for example when the measured width
                                        // or height is zero, the WebView's current on-screen size
                                        // is tried instead.
                                        b = Bitmap.createBitmap(webVieww.getWidth(), webVieww.getHeight(), Bitmap.Config.RGBA_F16);
                                    }
                                    catch (java.lang.Exception e2)
                                    {
                                    }
                                    catch (java.lang.OutOfMemoryError e3)
                                    {
                                        // Out of memory on either attempt shows a toast, and no
                                        // image is shared.
                                        String msg = "Memória insuficiente. Feche outros aplicativos e tente novamente.";

                                        Toast.makeText(Agenda.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                }
                                catch (java.lang.OutOfMemoryError e3)
                                {
                                    String msg = "Memória insuficiente. Feche outros aplicativos e tente novamente.";

                                    Toast.makeText(Agenda.this, msg, Toast.LENGTH_LONG).show();
                                }
                                
                                if (b != null)
                                {
                                    Canvas c = new Canvas(b);
                    
                                    webVieww.setDrawingCacheEnabled(true);
                                    webVieww.buildDrawingCache(true);
                                    
                                    // Lays the WebView out at the same size as the bitmap before
                                    // drawing, so the capture covers the whole bitmap.
                                    if (ajustar)
                                        webVieww.layout(0, 0, webVieww.getMeasuredWidth(), webVieww.getMeasuredHeight());
                                    else
                                        webVieww.layout(0, 0, webVieww.getWidth(), webVieww.getHeight());

                                    webVieww.draw(c);

                                    if (b != null)
                                    {
                                        try
                                        {
                                            // Throws NameNotFoundException when the target package
                                            // is not installed, which skips the writing and goes
                                            // to the fallback below.
                                            getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                                            
                                            String nomeArquivo = "pedido" + numeroPedido + ".png";
                                                
                                            // The PNG goes to public external storage under argos,
                                            // not to the app folder used for the HTML files.
                                            File path = Environment.getExternalStorageDirectory();
                                            File diretorio = new java.io.File(path.getAbsolutePath() +"/argos");

                                            diretorio.mkdirs();
                                            
                                            File arquivo = new File(diretorio, nomeArquivo);
                                            
                                            if (arquivo.exists()) arquivo.delete(); 
                                            
                                            FileOutputStream out = new FileOutputStream(arquivo);
                                            
                                            // PNG is lossless, so the quality value of 100 has no
                                            // effect.
                                            b.compress(Bitmap.CompressFormat.PNG, 100, out);
                                            
                                            out.flush();
                                            out.close();
                                            
                                            // The bitmap is freed right after it is written, since
                                            // it can be large.
                                            b.recycle();
                                            
                                            final StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
                                            StrictMode.setVmPolicy(policy);
                                            
                                            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile (arquivo.getAbsoluteFile ()));
                                            sendIntent.setType("image/png");
                                            // Limits the send to the given package. The chooser
                                            // then lists only that app's targets.
                                            sendIntent.setPackage(packageName);
                                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            
                                            startActivity(Intent.createChooser(sendIntent, "Compartilhar Pedido"));        
                                        }
                                        catch (PackageManager.NameNotFoundException e)
                                        {
                                            // Without "com.whatsapp.w4b", the HTML sender is tried
                                            // with "com.whatsapp". Other names only show an
                                            // install hint.
                                            if(packageName.equals("com.whatsapp.w4b"))
                                            {
                                                enviarPedidoHtmlPorWhatsapp("com.whatsapp");
                                            }
                                            else
                                            {
                                                Toast toast = Toast.makeText(getApplicationContext(), "Instale o Whatsapp", Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            // Any other failure while writing or sharing is only
                                            // printed to the log.
                                            e.printStackTrace();
                                        }
                                   }
                                }
                            }
                        }, 500);
                }
            });
        
        EmailPedido emailPedido = new EmailPedido(numeroPedido);
        
        String pedidoFormatado = emailPedido.retornarPedidoFormatado();
        
        webVieww.getSettings().setDefaultTextEncodingName("utf-8");
        webVieww.loadDataWithBaseURL(null, pedidoFormatado, "text/html", "utf-8", null);
    }
    
    /**
     * Shares the order as an HTML file with the given package, checking first that the package is
     * installed so nothing is written if it is not.
     */
    private void enviarPedidoHtmlPorWhatsapp(final String packageName)
    {
        try
        {
            getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
           
            // Same file name and folder as the e-mail attachment, so either path overwrites the
            // other's file.
            String nomeArquivo = "pedido" + numeroPedido + ".html";
            
            EmailPedido emailPedido = new EmailPedido(numeroPedido);
            
            String pedidoFormatado = emailPedido.retornarPedidoFormatado();

            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getExternalFilesDir(null);
            
            File diretorio = new java.io.File(directory.getAbsolutePath() +"/argos");
            
            diretorio.mkdirs();
            
            File arquivo = new File(diretorio, nomeArquivo);
            
            if (arquivo.exists()) arquivo.delete();
            
            // Content URI from the app's FileProvider. Together with
            // FLAG_GRANT_READ_URI_PERMISSION, it lets the target app read the file.
            Uri uri = FileProvider.getUriForFile(Agenda.this, getApplicationContext().getPackageName() + ".provider", arquivo);
            
            FileOutputStream stream = new FileOutputStream(arquivo);
            
            try {
                stream.write(pedidoFormatado.getBytes());
            } finally {
                stream.close();
            }

            final StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
            StrictMode.setVmPolicy(policy);
            
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("text/html");
            // Restricts the send to the given package.
            sendIntent.setPackage(packageName);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, "Compartilhar Pedido"));      
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Falls back once from "com.whatsapp.w4b" to "com.whatsapp". The second name does not
            // match, so a missing second app ends with a toast instead of another call.
            if(packageName.equals("com.whatsapp.w4b"))
            {
                enviarPedidoHtmlPorWhatsapp("com.whatsapp");
            }
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(), "Instale o Whatsapp", Toast.LENGTH_LONG);
                toast.show();
            }
        }
        catch (Throwable e)
        {
        }
    }
    
    /**
     * Fills a title-less, non-cancelable dialog with a WebView showing the row's status as a
     * colored header followed by the return note. It closes only through its button.
     */
    private Dialog apresentaDialogObservacao(final Dialog dialog)
    {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_observacao_retorno);
        dialog.setCancelable(false);
        
        WebView wvDados = (WebView) dialog.findViewById(R.id.wvObservacao_dialogobservacaoretorno);
        
        // If the color cannot be used, the plain status text stays as the header.
        String html = situacaoPedido;
        
        try 
        {
            String stringColor = "";
            
            // A color string of three numbers becomes six hex digits, so "255,204,0" gives
            // "ffcc00". Any other count of parts leaves the color empty, and non-numeric parts
            // throw and keep the plain text.
            String[] cores = corSituacaoPedido.split(",");
            
            if (cores.length == 3)
                stringColor = String.format("%02x%02x%02x", Integer.valueOf(cores[0]), Integer.valueOf(cores[1]), Integer.valueOf(cores[2])); 
        
            // The status is wrapped in a centered bold block using that background color.
            html = "<div width=100% style='background-color: " + stringColor + "; text-align: center; font-weight: bold;'>" + situacaoPedido + "</div>";
        }
        catch (Exception e)
        {
            
        }
        
        // The note already has its line breaks turned into <br> by onCreateDialog.
        html += "<br>" + observacaoRetorno;
        
        // JavaScript is off, so the note is rendered as static HTML.
        wvDados.getSettings().setJavaScriptEnabled(false);
        wvDados.setBackgroundColor(Color.parseColor("#ffffcc"));
        wvDados.loadData(html, "text/html; charset=utf-8", "UTF-8");

        Button bFechar = (Button) dialog.findViewById(R.id.bFechar_dialogobservacaoretorno);

        bFechar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Removing the managed dialog makes the next opening rebuild it with the next
                    // row's status and note, instead of reusing this content.
                    removeDialog(DIALOG_OBSERVACAO);
  
                    dialog.cancel();
                    dialog.dismiss();
                }
            });

        return dialog;
    }
}
