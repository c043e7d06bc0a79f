/*
 * Runs the order-entry screen, where a single draft order (RascunhoPedido) is edited across four
 * tabs (customer, order, notes, items) and stored by the repositories. onCreate reuses or creates
 * the draft and fills the customer and price-table data directly. It then starts
 * PreencherTabelasTemporarias, which builds the spinner lists off the main thread and only
 * afterwards enables the order and items tabs and the close button. Each onResume calls
 * atualizarInformacoes, which re-reads the draft items and recomputes totals, weight, negotiation
 * (flex) or margin, tax-inclusive figures and the cost score, then rebuilds the list. Closing goes
 * through atualizarRascunhoPedido, which copies the screen state into the draft, and
 * verificarPendenciasPedido, which gathers blocking messages into verificacoes before the draft
 * becomes an order.
 */
package raldetec.argos.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import mob10.android.framework.adapter.SpinnerSimplesAdapter;
import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.ItemSimpleAdapter;
import raldetec.argos.bd.RepositorioCampanha;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioClienteSituacao;
import raldetec.argos.bd.RepositorioCobranca;
import raldetec.argos.bd.RepositorioDesconto;
import raldetec.argos.bd.RepositorioFormaPagamento;
import raldetec.argos.bd.RepositorioImagem;
import raldetec.argos.bd.RepositorioInventario;
import raldetec.argos.bd.RepositorioJustificativaPedido;
import raldetec.argos.bd.RepositorioOperacoesPedido;
import raldetec.argos.bd.RepositorioParametros;
import raldetec.argos.bd.RepositorioPedido;
import raldetec.argos.bd.RepositorioPrazo;
import raldetec.argos.bd.RepositorioPrecoCusto;
import raldetec.argos.bd.RepositorioProduto;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.bd.RepositorioRascunhoPedidoItens;
import raldetec.argos.bd.RepositorioRestricaoPedido;
import raldetec.argos.bd.RepositorioRoteiro;
import raldetec.argos.bd.RepositorioTabelaPreco;
import raldetec.argos.bd.RepositorioTipoEntrega;
import raldetec.argos.bd.RepositorioTipoPedido;
import raldetec.argos.bd.RepositorioVendedor;
import raldetec.argos.entity.ItemPedido;
import raldetec.argos.entity.PrecoCusto;
import raldetec.argos.entity.RascunhoPedido;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;
import raldetec.argos.entity.dominio.StatusPedidoEnum;
import raldetec.argos.entity.dominio.TipoPedidoEnum;
import mob10.android.framework.service.GpsService;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class Pedido extends ArgosTabActivity {
/**
 * Constants built through bigDecimal(String), so they carry the operation scale from
 * Util.casasDecimaisOperacao(); they serve as 100, 0 and 1 in the percentage formulas and in
 * compareTo checks against totals.
 */
private static final BigDecimal cem = bigDecimal("100");
    private static final BigDecimal zero = bigDecimal("0");
    private static final BigDecimal um = bigDecimal("1");

    /**
     * Ids handed to showDialog and dispatched in onCreateDialog and onPrepareDialog; each value
     * must stay unique, or two cases would collide in the switch and in the activity's per-id
     * dialog cache.
     */
    private static final int DIALOG_DATASAIDA = 1;
    private static final int DIALOG_CONFIRMACAO_CANCELAMENTO = 2;
    private static final int DIALOG_VERIFICACOES = 3;
    private static final int DIALOG_SITUACAO_CLIENTE = 4;
    private static final int DIALOG_ALTERAR_CLIENTE = 5;
    private static final int DIALOG_CONFIRMACAO_ENCERRAR = 6;
    private static final int DIALOG_EXCLUIR_ITEM = 7;
    private static final int DIALOG_VOLTAR = 8;
    private static final int DIALOG_MAXIMOITENS = 9;
    private static final int DIALOG_DATAINVALIDA = 10;
    private static final int DIALOG_BASEINVALIDA = 11;
    private static final int DIALOG_PRODUTOS_INEXISTENTES = 12;
    private static final int DIALOG_APAGAR_OBSERVACAO = 13;
    private static final int DIALOG_MAXIMO_FOTOS = 14;
    private static final int DIALOG_MOSTRAR_IMAGEM = 15;
    public static final int DIALOG_EXCLUIR_IMAGEM = 16;
    private static final int DIALOG_ERROGERARNUMERO = 17;
    private static final int DIALOG_NAO_ALTERAR_IMAGEM = 18;
    private static final int DIALOG_TIRAR_FOTO = 19;
    private static final int DIALOG_DESCONTO_POR_PRAZO = 20;
    private static final int DIALOG_FORA_HORARIO_TRABALHO = 21;
    private static final int DIALOG_QUANTIDADE_MAXIMA_PEDIDOS = 22;
    private static final int DIALOG_EXCLUIR_ITEM_NAO_ENCONTRADO = 23;
    private static final int DIALOG_ALTERAR_PRAZO_DESCONTO_COMERCIAL_POR_ITEM = 24;
    private static final int DIALOG_SEM_PERMISSAO_ANDROID = 25;
    private static final int DIALOG_APAGAR_OBSERVACAO_LOGISTICA = 26;
    private static final int DIALOG_ATUALIZAR_CLIENTE = 27;

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int PICTURE_RESULT = 1;
    private static final int QRCODE_RESULT = 2;
    /**
     * Set in onCreate from RepositorioPrecoCusto and read by atualizarInformacoes and
     * verificarPendenciasPedido; being static, the last value written is shared by every instance
     * in the process.
     */
    public static boolean permiteCalcularPrecoCusto;
    /**
     * Temporary capture file created in abrirCamera and read back, then deleted, in
     * onActivityResult; as a static field it is not tied to one instance of the activity.
     */
    private static File foto;

    /**
     * Character limits for the two note fields, defaulting to 200 and both replaced in onCreate
     * when Parametros.Pedido_TamanhoObservacao is above zero; being static, a replaced value
     * persists for later instances in the same process.
     */
    private static int limiteObservacao = 200;
    private static int limiteObservacaoLogistica = 200;

    /**
     * Text written into the "produto" key for items whose product was not found; both list click
     * handlers compare against it to offer deleting the item instead of editing it.
     */
    private static final String DESCRICAO_PRODUTO_NAO_ENCONTRADO = "Produto não encontrado";

    /**
     * In-memory copy of the draft; changes reach storage only through RepositorioRascunhoPedido
     * calls such as atualizarRascunhoPedido, alterarPrazo and alterarCliente.
     */
    private RascunhoPedido rascunhoPedido;

    private TabHost mTabHost;
    private Spinner sTipoPedido;
    private Spinner sPrazoPedido;
    private Spinner sPagamentoPedido;
    private Spinner sTabelaPreco;
    private Spinner sJustificativa;
    private Spinner sTipoEntrega;
    private Button bDataSaida;
    private Button bNomeCliente;
    private TextView tvTotal;
    private TextView tvTotalImposto;
    private TextView tvTotalItens;
    private TextView tvTotalUnidades;
    private TextView tvFlex;
    private TextView tvFlexImposto;
    private TextView tvPeso;
    private ListView lvListaItens;
    private ImageButton ibIncluir;
    private Button bEncerrar;
    private Button bCancelar;
    private Button bDetalhesCliente;
    private Button bCobranca;
    private Button bApagarObservacao;
    private Button bApagarObservacaoLogistica;

    private EditText etObservacao;
    private EditText etObservacaoLogistica;
    private TextView tvLimiteObservacao;
    private TextView tvObservacaoLogistica;
    private TextView tvLimiteObservacaoLogistica;

    private TextView tvInventario;
    private ImageButton ibQRCode;
    private EditText etInventario1;
    private EditText etInventario2;
    private EditText etInventario3;

    private Button ibCamera;
    private Button ibGaleria;
    private String ufCliente = "";
    private boolean bloquearPedidoPrecoCusto = false;

    /**
     * Spinner backing lists of maps keyed "Codigo" and "Descricao" (the term list also has
     * "DescontoComercial"); filled by the preencher* methods on the background task and bound by
     * the carregar* methods on the main thread.
     */
    private ArrayList<HashMap<String, String>> alTipoPedido;
    private ArrayList<HashMap<String, String>> alPrazo;
    private ArrayList<HashMap<String, String>> alFormaPagamento;
    private ArrayList<HashMap<String, String>> alTabelaPreco;
    private ArrayList<HashMap<String, String>> alJustificativaNaoVenda;
    private ArrayList<HashMap<String, String>> alTipoEntrega;

    /**
     * The qtd* fields hold cursor row counts and the padrao* fields hold the list position to
     * preselect; the carregar* methods use them to decide selection and whether a spinner is
     * enabled.
     */
    private int qtdTipoPedido;
    private int qtdPrazo;
    private int qtdFormaPagamento;
    private int qtdTabelaPreco;
    private int padraoTipoPedido;
    private int padraoPrazo;
    private int padraoFormaPagamento;
    private int padraoTabelaPreco;
    private int padraoJustificativaNaoVenda;
    private int padraoTipoEntrega;
    private int qtdJustificativaNaoVenda;
    private int qtdTipoEntrega;
    /**
     * Number of price tables available to this customer; the table spinner can only be enabled
     * when this is above one.
     */
    private int qtdTabelaPrecoCliente;

    /**
     * Chosen departure date; the month is zero-based as in Calendar, and atualizarObjetoRascunho
     * copies the date into the draft only when year and day are non-zero.
     */
    private int dataSaidaDay;
    private int dataSaidaMonth;
    private int dataSaidaYear;

    /**
     * Read from the customer row in preencherDadosCliente; zero strikes through the discount
     * header, drops the discount column from the list and adds "Descontos Bloqueados" to the
     * situation text.
     */
    private int permiteDesconto;
    private Date dataUltimoPedido;

    //Variáveis para acumular detalhes dos itens
    private BigDecimal totalPedido = bigDecimal("0");
    /**
     * Per-item accumulators that atualizarInformacoes resets and rebuilds on every call;
     * totalPedido is the sum of item totals before the commercial discount is subtracted.
     */
    private BigDecimal totalPedidoImposto = bigDecimal("0");
    private BigDecimal totalReferenciaPedido = bigDecimal("0");
    private BigDecimal descontoComercial = bigDecimal("0");
    /**
     * flex is the sum of quantity × (price − table price), negative when items sell below the
     * table; flexPercentual relates it to the table-price total, and the Imposto variants do the
     * same including taxes.
     */
    private BigDecimal flex = bigDecimal("0");
    private BigDecimal flexPercentual = bigDecimal("0");
    private BigDecimal flexMaximo = bigDecimal("0");
    /**
     * Seller's accumulated negotiation, loaded in onCreate only when margin mode is off and
     * Pedido_ConsiderarFlexAcumulado is set; otherwise it stays zero.
     */
    private BigDecimal flexAcumulado = bigDecimal("0");
    /**
     * flex of the first calculation on this instance, so alterarPedido can take the order's
     * earlier contribution out of the seller's accumulated flex before adding the new one.
     */
    private BigDecimal flexPedidoOriginal = bigDecimal("0");
    private BigDecimal flexImposto = bigDecimal("0");
    private BigDecimal flexPercentualImposto = bigDecimal("0");
    private BigDecimal totalItens = bigDecimal("0");
    private BigDecimal totalPeso = bigDecimal("0");
    private BigDecimal totalUnidades = bigDecimal("0");
    /**
     * Stays null when the customer row has no credit value; the close confirmation warns only when
     * it is set, non-zero and below totalPedido.
     */
    private BigDecimal disponivelCredito;

    /**
     * Names of products removed from the draft, shown in DIALOG_PRODUTOS_INEXISTENTES.
     */
    private String produtosExcluidos;
    /**
     * True until the first atualizarInformacoes run, which uses it to capture flexPedidoOriginal
     * once.
     */
    private boolean primeiraInicializacaoTela = true;

    /**
     * Shared discount value that both order-saving paths reset to zero after a successful save.
     */
    public static BigDecimal percentualDescontoRepetir = BigDecimal.ZERO;
    /**
     * Discount percentages allowed by the newly chosen and the previously stored payment terms;
     * the term listener compares them to decide whether item discounts must be lowered.
     */
    private BigDecimal descontoPorPrazo = bigDecimal("0");
    private BigDecimal descontoAnteriorPorPrazo = bigDecimal("0");

    /**
     * GPS coordinates kept as strings, empty until fimServico receives a location; they are saved
     * with photos, inventory codes and the closed order.
     */
    private String latitude = "";
    private String longitude = "";
    private String endereco = "";
    /**
     * First visible list row, recorded before leaving for another screen and restored after
     * atualizarInformacoes rebuilds the adapter.
     */
    private int posicaoPrimeiroItemVisivel = 0;

    /**
     * Item chosen by a list click or long click, stored before the deletion dialogs open so their
     * buttons know which item to remove and what name to show.
     */
    private int idItemExclusao = 0;
    private String nomeItemExclusao = "";

    /**
     * True while the selected order type has code "NV"; it controls whether the justification
     * spinner is filled and shown.
     */
    private boolean exibirJustificativaNaoVenda = false;
    /**
     * Last accepted position of the term spinner; dialogs that reject a term change select it
     * again.
     */
    private int tempSelectedPrazo = 0;

    /**
     * Blocking messages from verificarPendenciasPedido, each starting with a line break, joined in
     * DIALOG_VERIFICACOES.
     */
    ArrayList<String> verificacoes = new ArrayList<>();

    /**
     * Commercial discount percentage and code of the term just picked, held for the confirmation
     * dialog that recalculates prices per item.
     */
    private BigDecimal percentualDescontoComercial = null;
    private String prazoDescontoComercial = null;


    /**
     * Stores the picked date in the fields and redraws the button text; the draft itself only
     * receives the date when atualizarObjetoRascunho runs.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {

                    dataSaidaYear = year;
                    dataSaidaMonth = monthOfYear;
                    dataSaidaDay = dayOfMonth;

                    atualizarDataSaida();
                }
            };

    /**
     * Builds the tabs, binds views, loads or creates the draft, starts the background list load
     * and wires every handler; some checks here can open dialogs that close the screen right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pedido);
        // Parameters are loaded before any Parametros value below is read.
        RepositorioParametros.instance().carregarParametros();

        Resources res = getResources(); // Resource object to get Drawables

        mTabHost = getTabHost(); // The activity TabHost
        TabHost.TabSpec spec; // Resusable TabSpec for each tab

        // Tabs are added in the order customer, order, notes, items, so indexes 0 to 3 used by
        // getChildAt, getChildTabViewAt and setCurrentTab elsewhere depend on this order.
        spec = mTabHost.newTabSpec("tab_cliente").setIndicator("Cliente", res.getDrawable(R.drawable.ic_tab_aba_cliente)).setContent(R.id.rlCliente_pedido);
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec("tab_pedido").setIndicator("Pedido", res.getDrawable(R.drawable.ic_tab_aba_pedido)).setContent(R.id.rlPedido_pedido);
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec("tab_observacao").setIndicator("Obs.", res.getDrawable(R.drawable.ic_tab_aba_observacao)).setContent(R.id.rlObservacao_pedido);
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec("tab_itens").setIndicator("Itens", res.getDrawable(R.drawable.ic_tab_aba_item)).setContent(R.id.rlItens_pedido);
        mTabHost.addTab(spec);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {

                // Hides the soft keyboard on every tab except the notes tab, where typing happens.
                if (!tabId.equals("tab_observacao") && mTabHost != null) {
                    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(mTabHost.getApplicationWindowToken(), 0);
                }

                // When Pedido_DiasAtualizacaoCliente is positive, each move to the order, notes or
                // items tab asks the repository whether the customer's contact must be refreshed
                // and, if so, opens the non-cancelable contact dialog.
                if ((tabId.equals("tab_itens") || tabId.equals("tab_pedido") || tabId.equals("tab_observacao")) && Parametros.Pedido_DiasAtualizacaoCliente > 0) {
                    if (RepositorioCliente.instance().atualizarContatoCliente(rascunhoPedido.getCodigoCliente()))
                        showDialog(DIALOG_ATUALIZAR_CLIENTE);
                }

            }
        });

        sTipoPedido = (Spinner) findViewById(R.id.sTipoPedido_pedido);
        sJustificativa = (Spinner) findViewById(R.id.sJustificativa_pedido);
        sPrazoPedido = (Spinner) findViewById(R.id.sPrazo_pedido);
        sPagamentoPedido = (Spinner) findViewById(R.id.sFormaPagamento_pedido);
        sTipoEntrega = (Spinner) findViewById(R.id.sTipoEntrega_pedido);
        sTabelaPreco = (Spinner) findViewById(R.id.sTabelaPreco_pedido);
        bNomeCliente = (Button) findViewById(R.id.bNomeCliente_pedido);

        ibCamera = (Button) findViewById(R.id.ibCamera_abapedido_pedido);
        ibGaleria = (Button) findViewById(R.id.ibGaleria_abapedido_pedido);

        tvTotal = (TextView) findViewById(R.id.tvTotal_itenspedido);
        tvTotalImposto = (TextView) findViewById(R.id.tvTotalImposto_itenspedido);
        tvTotalItens = (TextView) findViewById(R.id.tvTotalItens_itenspedido);
        tvTotalUnidades = (TextView) findViewById(R.id.tvTotalUnidades_itenspedido);
        tvFlex = (TextView) findViewById(R.id.tvFlex_itenspedido);
        tvFlexImposto = (TextView) findViewById(R.id.tvFlexImposto_itenspedido);
        tvPeso = (TextView) findViewById(R.id.tvPeso_pedido);
        lvListaItens = (ListView) findViewById(R.id.lvItens_itenspedido);
        bEncerrar = (Button) findViewById(R.id.bEncerrar_pedido);
        bCancelar = (Button) findViewById(R.id.bCancelar_pedido);
        bDetalhesCliente = (Button) findViewById(R.id.bDetalhesCliente_pedido);
        bCobranca = (Button) findViewById(R.id.bCobrancasCliente_pedido);
        ibIncluir = (ImageButton) findViewById(R.id.ibIncluir_itenspedido);
        bApagarObservacao = (Button) findViewById(R.id.bApagarObservacao_pedido);
        etObservacao = (EditText) findViewById(R.id.etObservacao_pedido);
        tvInventario = (TextView) findViewById(R.id.tvLabelInventario_pedido);
        ibQRCode = (ImageButton) findViewById(R.id.ibQRCode_abaobservacao_pedido);
        etInventario1 = (EditText) findViewById(R.id.etInventario1_pedido);
        etInventario2 = (EditText) findViewById(R.id.etInventario2_pedido);
        etInventario3 = (EditText) findViewById(R.id.etInventario3_pedido);
        tvLimiteObservacao = (TextView) findViewById(R.id.tvLimiteObservacao_pedido);

        tvObservacaoLogistica = (TextView) findViewById(R.id.tvLabelObservacaoLogistica_pedido);
        etObservacaoLogistica = (EditText) findViewById(R.id.etObservacaoLogistica_pedido);
        tvLimiteObservacaoLogistica = (TextView) findViewById(R.id.tvLimiteObservacaoLogistica_pedido);
        bApagarObservacaoLogistica = (Button) findViewById(R.id.bApagarObservacaoLogistica_pedido);

        // Promoter mode hides the notes and items tabs and the sales fields, and points
        // etObservacao, bApagarObservacao and tvLimiteObservacao at the promoter versions, so all
        // later code works on those views.
        if (Parametros.Pedido_ModoPromotor) {
            mTabHost.getTabWidget().getChildAt(2).setVisibility(View.GONE);
            mTabHost.getTabWidget().getChildAt(3).setVisibility(View.GONE);
            tvTotal.setVisibility(View.INVISIBLE);
            tvTotalItens.setVisibility(View.INVISIBLE);
            tvFlex.setVisibility(View.INVISIBLE);

            bCobranca.setVisibility(View.INVISIBLE);
            sTipoPedido.setVisibility(View.INVISIBLE);
            findViewById(R.id.tvLabelTipo_pedido).setVisibility(View.INVISIBLE);
            sPrazoPedido.setVisibility(View.INVISIBLE);
            findViewById(R.id.tvLabelPrazo_pedido).setVisibility(View.INVISIBLE);
            sPagamentoPedido.setVisibility(View.INVISIBLE);
            findViewById(R.id.tvLabelPagamento_pedido).setVisibility(View.INVISIBLE);
            sTipoEntrega.setVisibility(View.INVISIBLE);
            findViewById(R.id.tvLabelTipoEntrega_pedido).setVisibility(View.INVISIBLE);
            sJustificativa.setVisibility(View.INVISIBLE);
            findViewById(R.id.tvLabelJustificativa_pedido).setVisibility(View.INVISIBLE);
            findViewById(R.id.tlTabelaAbaPedido_pedido).setVisibility(View.INVISIBLE);
            findViewById(R.id.tvLabelObservacaoPromotor_pedido).setVisibility(View.VISIBLE);

            etObservacao = (EditText) findViewById(R.id.etObservacaoPromotor_pedido);
            etObservacao.setVisibility(View.VISIBLE);
            bApagarObservacao = (Button) findViewById(R.id.bApagarObservacaoPromotor_pedido);
            bApagarObservacao.setVisibility(View.VISIBLE);
            tvLimiteObservacao = (TextView) findViewById(R.id.tvLimiteObservacaoPromotor_pedido);
            tvLimiteObservacao.setVisibility(View.VISIBLE);
            findViewById(R.id.ibProxima_abapedido_pedido).setVisibility(View.INVISIBLE);
        }

        // Customer code passed by the calling screen; it may be null when returning to an existing
        // draft.
        String codigoCliente = getParametroString("CODIGO_CLIENTE");

        // A stored draft is reused; without one a new draft is created, and an existing draft gets
        // a new customer only when a non-empty code was passed.
        rascunhoPedido = RepositorioRascunhoPedido.instance().consultarRascunhoPedido();

        if (rascunhoPedido == null) {
            // With no seller code the invalid-base dialog is queued, yet the draft is still
            // created below; the dialog's OK closes the screen.
            if (Constantes.codigoVendedor == null || Constantes.codigoVendedor.equals("")) {
                showDialog(DIALOG_BASEINVALIDA);
            }
            criarRascunhoPedido(codigoCliente);
            Constantes.repetirPrecos = false;
        } else if (codigoCliente != null && codigoCliente.length() > 0) {
            rascunhoPedido.setCodigoCliente(codigoCliente);
            //Cliente mudou, alterar no rascunho. Caso contrário, não fazer, pois pode
            //pertencer a outro cliente que não o atual (caso ocorra um codigoCliente == null)
            RepositorioRascunhoPedido.instance().alterarCliente(codigoCliente);
        }

        // The order and items tabs stay disabled until PreencherTabelasTemporarias finishes,
        // because their spinners are empty before then.
        mTabHost.getTabWidget().getChildTabViewAt(3).setEnabled(false);
        mTabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);

        // Runs on a background thread; the preencher* methods it calls read the draft and can
        // write default codes into it.
        new PreencherTabelasTemporarias().execute();


        // These run synchronously on the main thread; carregarTabelaPedido relies on the counts
        // preencherTabelaPedido sets, so their order matters.
        preencherDadosCliente();
        preencherTabelaPedido();
        carregarTabelaPedido();
        preencherDataSaida();

        bApagarObservacao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_APAGAR_OBSERVACAO);
            }
        });

        bApagarObservacaoLogistica.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_APAGAR_OBSERVACAO_LOGISTICA);
            }
        });

        // Customer detail, billing, close and customer-name buttons start disabled and are enabled
        // in the task's onPostExecute.
        bDetalhesCliente.setEnabled(false);
        bDetalhesCliente.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setParametroString("CODIGO_CLIENTE", rascunhoPedido.getCodigoCliente());
                setParametroBoolean("TELA_PEDIDO", true);
                comecarNovaActivity(DetalhesCliente.class, false);
            }
        });

        bCobranca.setEnabled(false);
        bCobranca.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setParametroString("CODIGO_CLIENTE", rascunhoPedido.getCodigoCliente());
                comecarNovaActivity(MinhaCobranca.class, false);
            }
        });

        // The accumulated flex is only read when margin mode is off; a null or empty value from
        // the seller query leaves it at zero.
        if (!Parametros.Produto_CalcularMargem && Parametros.Pedido_ConsiderarFlexAcumulado) {
            Cursor cursor = RepositorioVendedor.instance().retornarInformacoesVendedorPorGrupo(null, RepositorioVendedor.COL_FlexMensal);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String s = cursor.getString(0);
                    if (s != null && s.length() > 0)
                        flexAcumulado = bigDecimal(s);
                }
                cursor.close();
            }

            if (flexAcumulado == null)
                flexAcumulado = bigDecimal("0");
        }

        // Photo buttons exist only when Pedido_MaximoFotos is positive; for an order being altered
        // or viewed the camera button shows a refusal dialog instead of opening the camera.
        if (Parametros.Pedido_MaximoFotos > 0) {

            if (Constantes.situacaoRascunho == SituacaoRascunhoEnum.ALTERAR_PEDIDO || Constantes.situacaoRascunho == SituacaoRascunhoEnum.EXIBIR_PEDIDO) {
                ibCamera.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showDialog(DIALOG_NAO_ALTERAR_IMAGEM);
                    }
                });
            } else {
                ibCamera.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        verificarPermissaoCamera();
                    }
                });
            }

            ibGaleria.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_MOSTRAR_IMAGEM);
                }
            });
            calcularFotosGaleria();
        } else {
            ibCamera.setVisibility(View.INVISIBLE);
            ibGaleria.setVisibility(View.INVISIBLE);
        }

        // A click is ignored in view-only mode; otherwise an item whose product was not found
        // offers deletion, a campaign item opens product search for that campaign, and any other
        // item opens ManterItem with its idItem.
        lvListaItens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (Constantes.situacaoRascunho != SituacaoRascunhoEnum.EXIBIR_PEDIDO) {
                    posicaoPrimeiroItemVisivel = lvListaItens.getFirstVisiblePosition();

                    HashMap<String, String> hm = (HashMap<String, String>) lvListaItens.getAdapter().getItem(position);

                    if (hm.get("produto").equals(DESCRICAO_PRODUTO_NAO_ENCONTRADO)) {
                        idItemExclusao = Integer.parseInt((String) hm.get("idItem"));
                        showDialog(DIALOG_EXCLUIR_ITEM_NAO_ENCONTRADO);
                    } else if (hm.containsKey("campanha") && hm.get("campanha") != null && !hm.get("campanha").trim().equals("")) {
                        setParametroString("CODIGO_CAMPANHA", hm.get("campanha").trim());
                        comecarNovaActivity(ConsultaProdutoActivity.class, false);
                    } else {
                        // idItem always comes from the row maps built in atualizarInformacoes, so
                        // it parses as an int.
                        int posicao = Integer.parseInt((String) hm.get("idItem"));

                        setParametroBoolean("ALTERACAO_ITEM", true);
                        setParametroInt("POSICAO_ITEM", posicao);
                        setParametroString("UF_PRODUTOS", ufCliente);
                        setParametroString("CODIGO_CLIENTE", rascunhoPedido.getCodigoCliente());
                        setParametroBoolean("UTILIZAR_PRECOS", false);
                        comecarNovaActivity(ManterItem.class, false);
                    }
                }
            }
        });

        // Same dispatch as a click, except that ordinary items open the deletion confirmation;
        // returning true consumes the long press so the click handler does not also run.
        lvListaItens.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                if (Constantes.situacaoRascunho != SituacaoRascunhoEnum.EXIBIR_PEDIDO) {
                    posicaoPrimeiroItemVisivel = lvListaItens.getFirstVisiblePosition();
                    HashMap<String, String> hm = (HashMap<String, String>) lvListaItens.getAdapter().getItem(position);

                    if (hm.get("produto").equals(DESCRICAO_PRODUTO_NAO_ENCONTRADO)) {
                        idItemExclusao = Integer.parseInt((String) hm.get("idItem"));
                        showDialog(DIALOG_EXCLUIR_ITEM_NAO_ENCONTRADO);
                    } else if (hm.containsKey("campanha") && hm.get("campanha") != null && !hm.get("campanha").trim().equals("")) {
                        setParametroString("CODIGO_CAMPANHA", hm.get("campanha").trim());
                        comecarNovaActivity(ConsultaProdutoActivity.class, false);
                    } else {
                        idItemExclusao = Integer.parseInt((String) hm.get("idItem"));
                        nomeItemExclusao = hm.get("produto");

                        showDialog(DIALOG_EXCLUIR_ITEM);
                    }
                }
                return true;
            }

        });

        ibIncluir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Zero means no item limit; with a limit of 30 and 30 lines already in the draft
                // the limit dialog is shown instead of product search.
                if ((Parametros.Pedido_MaximoItens != 0) && (totalItens.compareTo(bigDecimal(Parametros.Pedido_MaximoItens)) >= 0)) {
                    showDialog(DIALOG_MAXIMOITENS);
                } else {
                    // The scroll position is saved so the rebuild in onResume returns to the same
                    // place.
                    posicaoPrimeiroItemVisivel = lvListaItens.getFirstVisiblePosition();
                    setParametroInt("CHAMADO_PELA_TELA_PEDIDO", 1);
                    setParametroString("UF_PRODUTOS", ufCliente);
                    setParametroString("CODIGO_CLIENTE", rascunhoPedido.getCodigoCliente());
                    // Product search receives the table chosen in the spinner through
                    // getIdTabelaSelecionada.
                    setParametroInt("ID_TABELA", getIdTabelaSelecionada());
                    setParametroString("CODIGO_CAMPANHA", null);
                    comecarNovaActivity(ConsultaProdutoActivity.class, false);
                }
            }
        });

        bEncerrar.setEnabled(false);
        bEncerrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_CONFIRMACAO_ENCERRAR);
            }
        });

        bCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_CONFIRMACAO_CANCELAMENTO);
            }
        });

        if (rascunhoPedido.getObservacao() != null) {
            etObservacao.setText(rascunhoPedido.getObservacao());
        }

        if (rascunhoPedido.getObservacaoLogistica() != null) {
            etObservacaoLogistica.setText(rascunhoPedido.getObservacaoLogistica());
        }

        // Up to three stored inventory codes fill the three fields in order; any code beyond the
        // third is not shown.
        if (Parametros.Pedido_InformarPatrimonio) {
            List<String> inventarios = RepositorioInventario.instance().retornarInventarios(rascunhoPedido.getNumero());
            for (int i = 0; i < inventarios.size(); i++) {
                if (i == 0) {
                    etInventario1.setText(inventarios.get(i));
                } else if (i == 1) {
                    etInventario2.setText(inventarios.get(i));
                } else if (i == 2) {
                    etInventario3.setText(inventarios.get(i));
                }
            }

            ibQRCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Scanning is refused when all three fields hold text, because
                    // onActivityResult writes the result into the first blank field.
                    if (etInventario1 != null && etInventario2 != null && etInventario3 != null && etInventario1.getText() != null && etInventario1.getText().toString() != null && !etInventario1.getText().toString().trim().equals("")
                            && etInventario2.getText() != null && etInventario2.getText().toString() != null && !etInventario2.getText().toString().trim().equals("")
                            && etInventario3.getText() != null && etInventario3.getText().toString() != null && !etInventario3.getText().toString().trim().equals("")) {
                        Toast.makeText(Pedido.this, "Apague um dos campos de inventário para armazenar o novo código", Toast.LENGTH_LONG).show();
                    } else {
                        // If no installed app handles the scan intent, startActivityForResult
                        // throws and the catch opens the store page for the scanner app.
                        try {
                            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                            startActivityForResult(intent, QRCODE_RESULT);
                        } catch (Exception e) {
                            Toast.makeText(Pedido.this, "Instale o aplicativo ZXing para leitura de QR Code", Toast.LENGTH_LONG).show();
                            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                            startActivity(marketIntent);
                        }
                    }
                }
            });
        } else {
            tvInventario.setVisibility(View.INVISIBLE);
            ibQRCode.setVisibility(View.INVISIBLE);
            etInventario1.setVisibility(View.INVISIBLE);
            etInventario2.setVisibility(View.INVISIBLE);
            etInventario3.setVisibility(View.INVISIBLE);
        }

        Button bVoltar = (Button) findViewById(R.id.bVoltar_pedido);

        // In view-only mode every input is disabled, and the back button discards the draft and
        // closes the screen.
        if (Constantes.situacaoRascunho == SituacaoRascunhoEnum.EXIBIR_PEDIDO) {
            desabilitarCamposBotoes();
            bVoltar.setVisibility(View.VISIBLE);
            bVoltar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RepositorioOperacoesPedido.instance().excluirRascunho();
                    finish();
                }
            });
        } else {
            // GPS tracking starts only for a new order; altered and viewed orders keep the
            // coordinates they already have.
            if (Constantes.situacaoRascunho != SituacaoRascunhoEnum.ALTERAR_PEDIDO && Constantes.situacaoRascunho != SituacaoRascunhoEnum.EXIBIR_PEDIDO) {
                iniciarServico();
            }
            bVoltar.setVisibility(View.INVISIBLE);
        }

        // Previous and next buttons on each tab jump to fixed tab indexes.
        ImageButton ibAnterior_Cliente = (ImageButton) findViewById(R.id.ibAnterior_abapedido_pedido);
        ibAnterior_Cliente.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTabHost.setCurrentTab(0);
            }
        });

        ImageButton ibProximo_Cliente = (ImageButton) findViewById(R.id.ibProxima_abapedido_pedido);
        ibProximo_Cliente.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTabHost.setCurrentTab(2);
            }
        });

        ImageButton ibProximo_Obs = (ImageButton) findViewById(R.id.ibProxima_abaobservacao_pedido);
        ibProximo_Obs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTabHost.setCurrentTab(3);
            }
        });

        ImageButton ibAnterior_Itens = (ImageButton) findViewById(R.id.ibAnterior_abaitens_pedido);
        ibAnterior_Itens.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTabHost.setCurrentTab(2);
            }
        });
        // A positive Pedido_TamanhoObservacao replaces both note limits.
        if (Parametros.Pedido_TamanhoObservacao > 0) {
            limiteObservacao = Parametros.Pedido_TamanhoObservacao;
            limiteObservacaoLogistica = Parametros.Pedido_TamanhoObservacao;
        }
        // Shows the characters left, e.g. limit 200 with 35 typed shows 165.
        tvLimiteObservacao.setText(limiteObservacao-etObservacao.getText().length()+"");

        etObservacao.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                tvLimiteObservacao.setText(limiteObservacao-etObservacao.getText().length()+"");

                // Text over the limit is cut to the limit; the setText call fires this watcher
                // again, but the length then equals the limit, so it stops, and the cursor is
                // moved to the end.
                if(limiteObservacao<etObservacao.getText().length()){
                    etObservacao.setText(etObservacao.getText().toString().substring(0,limiteObservacao));
                    etObservacao.setSelection(etObservacao.getText().length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The logistics note appears only when enabled; a non-blank configured label and alert
        // text replace the default label and hint.
        if(Parametros.Pedido_ApresentarObservacaoLogistica){
            if(Parametros.Pedido_LabelObservacaoLogistica!=null && !Parametros.Pedido_LabelObservacaoLogistica.trim().equals("")){
                tvObservacaoLogistica.setText(Parametros.Pedido_LabelObservacaoLogistica);
            }

            ((TextView)findViewById(R.id.tvLabelObservacao_pedido)).setText("Observação Comercial: ");

            tvLimiteObservacaoLogistica.setText(limiteObservacaoLogistica-etObservacaoLogistica.getText().length()+"");

            etObservacaoLogistica.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                    tvLimiteObservacaoLogistica.setText(limiteObservacaoLogistica-etObservacaoLogistica.getText().length()+"");

                    if(limiteObservacaoLogistica<etObservacaoLogistica.getText().length()){
                        etObservacaoLogistica.setText(etObservacaoLogistica.getText().toString().substring(0,limiteObservacaoLogistica));
                        etObservacaoLogistica.setSelection(etObservacaoLogistica.getText().length());
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            if(Parametros.Pedido_AlertaObservacaoLogistica!=null && !Parametros.Pedido_AlertaObservacaoLogistica.trim().equals("")){
                etObservacaoLogistica.setHint(Parametros.Pedido_AlertaObservacaoLogistica);
            }
        } else {
            tvObservacaoLogistica.setVisibility(View.INVISIBLE);
            etObservacaoLogistica.setVisibility(View.INVISIBLE);
            bApagarObservacaoLogistica.setVisibility(View.INVISIBLE);
            tvLimiteObservacaoLogistica.setVisibility(View.INVISIBLE);
        }

        // Products removed by an earlier screen arrive through PRODUTOS_INEXISTENTES; if none were
        // passed, new and altered drafts have their vanished products removed now and the returned
        // names are listed.
        produtosExcluidos = getParametroString("PRODUTOS_INEXISTENTES");
        if (produtosExcluidos != null && produtosExcluidos.length() > 0) {
            showDialog(DIALOG_PRODUTOS_INEXISTENTES);
        } else if (Constantes.situacaoRascunho == SituacaoRascunhoEnum.NOVO_PEDIDO || Constantes.situacaoRascunho == SituacaoRascunhoEnum.ALTERAR_PEDIDO) {
            try {
                produtosExcluidos = RepositorioOperacoesPedido.instance().excluirProdutosInexistentesRascunho();
                if (produtosExcluidos != null && produtosExcluidos.length() > 0) {
                    showDialog(DIALOG_PRODUTOS_INEXISTENTES);
                }
            } catch (Throwable t) {
                // A failure during that cleanup only shows a short toast prefixed "ERR_" and the
                // screen carries on.
                Toast.makeText(this, "ERR_" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // When cost calculation is not allowed, the cost score label is collapsed to zero height
        // and hidden.
        permiteCalcularPrecoCusto = RepositorioPrecoCusto.instance().permiteCalcularPrecoCusto();
        if (!permiteCalcularPrecoCusto) {
            TextView tv = (TextView) findViewById(R.id.tvPrecoCusto_pedido);
            tv.setHeight(0);
            tv.setVisibility(View.INVISIBLE);
        }

        // For a new order, once unsent orders reach the configured maximum (e.g. maximum 5 with 5
        // unsent), the draft is deleted and a dialog whose OK closes the screen is shown.
        if (Constantes.situacaoRascunho == SituacaoRascunhoEnum.NOVO_PEDIDO && Parametros.Pedido_BloquearPorQuantidadeMaximaPedidos > 0) {
            int quantidadePedidos = RepositorioPedido.instance().quantidadePedidosNaoEnviados();

            if (quantidadePedidos >= Parametros.Pedido_BloquearPorQuantidadeMaximaPedidos) {
                RepositorioOperacoesPedido.instance().excluirRascunho();
                showDialog(DIALOG_QUANTIDADE_MAXIMA_PEDIDOS);
            }
        }
    }

    /**
     * On API 23 and above checks the camera permission first and then storage, asking only for the
     * first one not granted with request code 1; onRequestPermissionsResult calls this again after
     * a grant, so each permission is requested in turn and the camera opens once both are granted.
     */
    private void verificarPermissaoCamera() {
        String permissao = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(Pedido.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissao = Manifest.permission.CAMERA;
            } else if (ContextCompat.checkSelfPermission(Pedido.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissao = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            }
        }
        if (permissao != null) {
            ActivityCompat.requestPermissions(Pedido.this, new String[]{permissao}, 1);
        } else {
            abrirCamera();
        }
    }

    /**
     * Opens the camera only while the draft has fewer photos than Pedido_MaximoFotos; the photo is
     * written to a temporary file whose URI is handed to the camera app.
     */
    private void abrirCamera() {
        if (RepositorioImagem.instance().quantidadeImagensPedido() < Parametros.Pedido_MaximoFotos) {

            try {
                // getExternalFilesDir returns null when external storage is unavailable, so the
                // next line throws and the catch shows the memory-card toast.
                File dir = getApplicationContext().getExternalFilesDir(null);
                dir = new File(dir.getAbsolutePath() + "/argos/bkp/");

                // Deletes earlier files whose names contain ".jpg" in this folder before creating
                // the new temporary file, so captures do not pile up.
                if (!dir.exists()) {
                    dir.mkdirs();
                } else {
                    File[] childs = dir.listFiles();

                    if (childs != null) {
                        for (File f : childs) {
                            if (!f.isDirectory()) {
                                if (!(f.getName().contains(".jpg"))) continue;
                                f.delete();
                            }
                        }
                    }
                }

                foto = File.createTempFile("PEDIDO", ".jpg", dir);
                Uri uri;

                // From API 23 the file is shared through the FileProvider authority; older
                // versions pass a plain file URI.
                if (Build.VERSION.SDK_INT>=23)
                    uri = FileProvider.getUriForFile(this, "raldetec.argos.provider", foto);
                else uri = Uri.fromFile(foto);

                Intent picIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                picIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(picIntent, PICTURE_RESULT);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Só é possível registrar foto com cartão de memória", Toast.LENGTH_SHORT).show();
            }
        } else {
            showDialog(DIALOG_MAXIMO_FOTOS);
        }
    }

    /**
     * Only request code 1, used by verificarPermissaoCamera, is handled; a denial or empty result
     * shows the no-permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    verificarPermissaoCamera();
                } else {
                    showDialog(DIALOG_SEM_PERMISSAO_ANDROID);
                }
                return;
            }
        }
    }

    /**
     * Picks the gallery button background by photo count; counts of 5 or more share the last
     * drawable, and a negative count leaves the background unchanged.
     */
    public void calcularFotosGaleria() {
        int quantidade = RepositorioImagem.instance().quantidadeImagensPedido();

        if (quantidade == 0) {
            ibGaleria.setBackgroundResource(R.drawable.selector_botao_galeria);
        } else if (quantidade == 1) {
            ibGaleria.setBackgroundResource(R.drawable.selector_botao_galeria1);
        } else if (quantidade == 2) {
            ibGaleria.setBackgroundResource(R.drawable.selector_botao_galeria2);
        } else if (quantidade == 3) {
            ibGaleria.setBackgroundResource(R.drawable.selector_botao_galeria3);
        } else if (quantidade == 4) {
            ibGaleria.setBackgroundResource(R.drawable.selector_botao_galeria4);
        } else if (quantidade >= 5) {
            ibGaleria.setBackgroundResource(R.drawable.selector_botao_galeria5);
        }
    }

    /**
     * QR results fill the first blank inventory field; camera results are read back from the
     * temporary file, shrunk, stored with the current coordinates, and the temporary and duplicate
     * gallery copies are removed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == QRCODE_RESULT) {
            if (resultCode == RESULT_OK) {
                String inventario = intent.getStringExtra("SCAN_RESULT");
                if (etInventario1 != null && etInventario1.getText() != null && etInventario1.getText().toString() != null && etInventario1.getText().toString().trim().equals("")) {
                    etInventario1.setText(inventario);
                } else if (etInventario2 != null && etInventario2.getText() != null && etInventario2.getText().toString() != null && etInventario2.getText().toString().trim().equals("")) {
                    etInventario2.setText(inventario);
                } else if (etInventario3 != null && etInventario3.getText() != null && etInventario3.getText().toString() != null && etInventario3.getText().toString().trim().equals("")) {
                    etInventario3.setText(inventario);
                } else {
                    Toast.makeText(this, "Apague um dos campos de inventário para armazenar o novo código", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == PICTURE_RESULT) {
            // Cancelled captures return without RESULT_OK and are ignored, leaving the temporary
            // file for abrirCamera to delete next time.
            if (resultCode == RESULT_OK) {
                Uri u=null;
                try {

                    if (Build.VERSION.SDK_INT>=23)
                        u = FileProvider.getUriForFile(this, "raldetec.argos.provider", foto);
                    else  u = Uri.fromFile(foto);

                    Bitmap b = MediaStore.Images.Media.getBitmap(getContentResolver(), u);
                    Bitmap resized = null;

                    // Images are scaled to fixed sizes without keeping the aspect ratio: taller
                    // than wide becomes 480×640, anything else (square included) becomes 640×480,
                    // e.g. 3000×4000 → 480×640.
                    if (b.getHeight() > b.getWidth()) {
                        resized = Bitmap.createScaledBitmap(b, 480, 640, true);
                    } else {
                        resized = Bitmap.createScaledBitmap(b, 640, 480, true);
                    }
                    // The resized image is compressed to JPEG at quality 100 and the bytes are
                    // stored against the draft number.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    resized.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                    RepositorioImagem.instance().armazenarImagem(rascunhoPedido.getNumero(), stream.toByteArray(),
                            latitude, longitude);

                    try {
                        stream.close();
                    } catch (Exception ex) {
                    }
                    calcularFotosGaleria();
                    // Looks at the most recently taken gallery image and deletes it by display
                    // name when its size is within 100 bytes and its modification time within 1000
                    // ms of the temporary file; any error here is ignored.
                    try {
                        String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
                        Cursor cursor = MediaStore.Images.Media
                                .query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, null, null, "datetaken DESC");
                        try {
                            cursor.moveToFirst();

                            File fotoCamera = new File(cursor.getString(1));
                            long sizeDif = (fotoCamera.length()>foto.length())?fotoCamera.length()-foto.length():foto.length()-fotoCamera.length();
                            long timeDif = (fotoCamera.lastModified()>foto.lastModified())?fotoCamera.lastModified()-foto.lastModified():foto.lastModified()-fotoCamera.lastModified();
                            if (sizeDif<100&&timeDif<1000)
                                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_display_name = ?", new String[]{cursor.getString(0)});
                        } finally {
                            cursor.close();
                        }

                    } catch (Exception e) {
                    }
                    // Removes the temporary file through its content URI and directly; failures
                    // are ignored.
                    try {
                        getContentResolver().delete(u, null, null);
                        foto.delete();
                    }catch (Exception e){}
                } catch (Throwable t) {
                    Toast.makeText(this, "Falha ao recuperar imagem: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Stops the GPS service so it does not outlive the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelarServicos();
    }

    /**
     * Records this screen as the open activity, restarts it when Constantes.reiniciarTelaPedido is
     * set, reloads parameters and recomputes every total and the item list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Constantes.activityAberta = getClass();
        if (Constantes.reiniciarTelaPedido) {
            Constantes.reiniciarTelaPedido = false;
            comecarNovaActivity(Pedido.class, true);
        }
        RepositorioParametros.instance().carregarParametros();
        atualizarInformacoes();
    }

    /**
     * Rebuilds the item list and every total from the draft items: each row becomes an ItemPedido,
     * values are accumulated line by line, product names come from one query over all codes, and
     * header labels are redrawn. Rows whose product is not returned by that query appear only in
     * view-only mode, marked as not found.
     */
    private void atualizarInformacoes() {
        boolean calculaSTCliente = RepositorioCliente.instance().calculaSTCliente(rascunhoPedido.getCodigoCliente());
        totalPedido = bigDecimal("0"); //não é preciso fazer o setScale, pois o bigDecimal já faz.
        totalPedidoImposto = bigDecimal("0");
        totalPeso = bigDecimal("0");
        totalReferenciaPedido = bigDecimal("0");
        totalItens = bigDecimal("0");
        totalUnidades = bigDecimal("0");
        flex = bigDecimal("0");
        flexImposto = bigDecimal("0");

        ItemPedido itemPedido;

        HashMap<String, String> hmTemp;
        HashMap<String, String> hmCampanhas = null;
        // Campaign code → "code - description" map, built only when campaigns are shown; items
        // whose campaign is not in the map get an empty description.
        if(RepositorioCampanha.instance().exibeCampanha()){
            Cursor c = RepositorioCampanha.instance().listarCampanhas(null);

            if (c != null) {
                hmCampanhas = new HashMap<String, String>();
                while (c.moveToNext()) {
                    hmCampanhas.put(c.getString(1), c.getString(1) + " - " +c.getString(2));
                }
                c.close();
            }
        }

        Cursor c = RepositorioRascunhoPedidoItens.instance().listarItensRascunhoPedido();
        String codigosProduto = "";
        BigDecimal totalCusto = BigDecimal.ZERO;
        HashMap<String, ItemPedido> hmTemporario = new HashMap<String, ItemPedido>();

        if (c != null) {
            // totalItens counts item lines, not units; totalUnidades below sums quantities.
            totalItens = bigDecimal(c.getCount());

            while (c.moveToNext()) {

                itemPedido = new ItemPedido();
                itemPedido.idItem = c.getString(0);
                itemPedido.codigoProduto = c.getString(2);
                // Column indexes follow the row shape of listarItensRascunhoPedido; a change to
                // that query must be mirrored here.
                itemPedido.quantidade = bigDecimal(c.getString(4));
                itemPedido.preco = bigDecimal(c.getString(5));
                itemPedido.desconto = bigDecimal(c.getString(6));
                itemPedido.tabela = bigDecimal(c.getString(7));
                itemPedido.precoReferencia = bigDecimal(c.getString(8));
                itemPedido.peso = bigDecimal(c.getString(10));
                itemPedido.campanha = c.getString(12);
                itemPedido.descricaoCampanha = (hmCampanhas!= null && hmCampanhas.containsKey(itemPedido.campanha))?"Campanha: "+hmCampanhas.get(itemPedido.campanha):"";
                // Each line's product is truncated to the operation scale before adding, so totals
                // are sums of truncated lines, e.g. weight 0.333 × 3 at scale 2 gives 0.99.
                totalPeso = totalPeso.add(itemPedido.peso.multiply(itemPedido.quantidade).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));

                // Margin mode sums reference price × quantity; otherwise flex gains quantity ×
                // (price − table), e.g. 10 units at 9.50 with table 10.00 adds −5.00.
                if (Parametros.Produto_CalcularMargem) {
                    totalReferenciaPedido = totalReferenciaPedido.add(itemPedido.precoReferencia.multiply(itemPedido.quantidade).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));
                } else {
                    flex = flex.add((itemPedido.quantidade.multiply(itemPedido.preco.subtract(itemPedido.tabela)).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN)));
                }

                // With Pedido_UnificarDesconto the line total is price × quantity; otherwise the
                // item's percentage discount is taken off, e.g. 200.00 with 5 gives 200.00 − 10.00
                // = 190.00, dividing by 100 at double scale to keep precision.
                if (Parametros.Pedido_UnificarDesconto) {
                    itemPedido.total = itemPedido.preco.multiply(itemPedido.quantidade).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
                } else {
                    itemPedido.total = itemPedido.preco.multiply(itemPedido.quantidade).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);

                    if (itemPedido.desconto.compareTo(BigDecimal.ZERO) != 0) {
                        itemPedido.total = itemPedido.total.subtract(itemPedido.total.multiply(itemPedido.desconto.divide(cem, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN)).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));
                    }
                }

                totalPedido = totalPedido.add(itemPedido.total);
                totalUnidades = totalUnidades.add(itemPedido.quantidade);

                // Tax runs when the customer, ST or IPI settings require it and costs one product
                // query per line.
                if (calculaSTCliente || Parametros.Pedido_CalcularST || Parametros.Pedido_CalcularIPI) {
                    BigDecimal aliquota = BigDecimal.ZERO;
                    Cursor cursorAliquota = RepositorioProduto.instance().retornarProdutoListaTabelaSimples(itemPedido.codigoProduto, c.getString(3), ufCliente);
                    if (cursorAliquota.moveToFirst()) {
                        // The rate is the sum of columns 6 and 7 of the product row, read as
                        // percentages.
                        aliquota = bigDecimal(cursorAliquota.getString(6)).add(bigDecimal(cursorAliquota.getString(7)));
                    }
                    cursorAliquota.close();
                    // The factor is 1 + rate/100 (dividing by ten twice), e.g. rates 10 and 5 give
                    // 1.15 and turn 190.00 into 218.50; rounding mode 4 is
                    // BigDecimal.ROUND_HALF_UP when Produto_ArredondarImpostos is set, otherwise
                    // truncation.
                    totalPedidoImposto = totalPedidoImposto.add(itemPedido.total.multiply((aliquota.divide(BigDecimal.TEN)).divide(BigDecimal.TEN).add(BigDecimal.ONE)).setScale(Util.casasDecimaisOperacao(), (Parametros.Produto_ArredondarImpostos) ? 4 : BigDecimal.ROUND_DOWN));
                    flexImposto = flexImposto.add((itemPedido.quantidade.multiply(itemPedido.preco.subtract(itemPedido.tabela)).multiply((aliquota.divide(BigDecimal.TEN)).divide(BigDecimal.TEN).add(BigDecimal.ONE))).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));
                }

                // Builds a quoted, comma-separated code list such as 'A1','B2' for the product
                // query.
                if (codigosProduto.length() > 0) {
                    codigosProduto += ",";
                }
                codigosProduto += "'" + itemPedido.codigoProduto + "'";
                // Keyed by product code, so when two lines share a code only the later one stays
                // in this map.
                hmTemporario.put(itemPedido.codigoProduto, itemPedido);

                // Adds each line's cost percentage weighted by quantity, and stores that line's
                // score colour and code for the list.
                if (permiteCalcularPrecoCusto) {
                    BigDecimal backgroundCusto = RepositorioPrecoCusto.instance().precoCustoProduto(itemPedido.codigoProduto);
                    if (backgroundCusto != null) {
                        BigDecimal percentual = RepositorioPrecoCusto.instance().percentualPrecoCusto(itemPedido.preco, backgroundCusto);
                        totalCusto = totalCusto.add(percentual.multiply(itemPedido.quantidade).setScale(Util.casasDecimaisOperacao(),BigDecimal.ROUND_DOWN));
                        PrecoCusto precoCusto = RepositorioPrecoCusto.instance().pontuacaoPrecoCusto(percentual);
                        itemPedido.corCusto = precoCusto.cor;
                        itemPedido.scoreCusto = precoCusto.codigo;
                    }
                }
            }
            c.close();
        }

        // The overall score uses the quantity-weighted average, e.g. 2 units at 20 and 3 at 10
        // give (40 + 30) / 5 = 14; when no cost was added the label is cleared and the block flag
        // keeps its previous value.
        if (permiteCalcularPrecoCusto) {
            TextView tv = (TextView) findViewById(R.id.tvPrecoCusto_pedido);
            if (totalCusto.compareTo(BigDecimal.ZERO) > 0) {
                totalCusto = totalCusto.divide(totalUnidades, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);

                PrecoCusto precoCusto = RepositorioPrecoCusto.instance().pontuacaoPrecoCusto(totalCusto);

                if (precoCusto != null) {

                    // A score with bloqueado equal to 1 sets the flag that
                    // verificarPendenciasPedido turns into a blocking message.
                    if (precoCusto.bloqueado == 1) {
                        bloquearPedidoPrecoCusto = true;
                    } else {
                        bloquearPedidoPrecoCusto = false;
                    }
                    StateListDrawable stateListDrawable = new StateListDrawable();
                    try {
                        // The colour is an "r,g,b" string; a parse failure falls back to a black
                        // background.
                        String[] partes = precoCusto.cor.split(",");
                        int cor = Color.rgb(Integer.valueOf(partes[0]).intValue(), Integer.valueOf(partes[1]).intValue(), Integer.valueOf(partes[2]).intValue());
                        stateListDrawable.addState(new int[]{}, new ColorDrawable(cor));

                        // Text is white on a black background and black on any other colour.
                        if (cor == Color.BLACK) {
                            tv.setTextColor(Color.WHITE);
                        } else {
                            tv.setTextColor(Color.BLACK);
                        }
                    } catch (Throwable e) {
                        stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.BLACK));
                    }
                    tv.setBackgroundDrawable(stateListDrawable);
                    tv.setText(precoCusto.codigo);
                } else {
                    tv.setText("");
                }
            } else {
                tv.setText("");
            }
        }


        // Matched codes are removed from hmTemporario, so afterwards it holds only lines whose
        // product the query did not return.
        ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>();
        if (codigosProduto.length() > 0) {
            c = RepositorioProduto.instance().retornarProdutosPelosCodigos(codigosProduto, ufCliente, getIdTabelaSelecionada());
            if (c != null) {
                String codigoProduto;
                while (c.moveToNext()) {
                    codigoProduto = c.getString(1);

                    if (hmTemporario.containsKey(codigoProduto)) {

                        itemPedido = hmTemporario.get(codigoProduto);

                        hmTemporario.remove(codigoProduto);

                        itemPedido.nomeProduto = c.getString(2);

                        hmTemp = new HashMap<String, String>();
                        hmTemp.put("idItem", itemPedido.idItem);
                        hmTemp.put("codigoProduto", itemPedido.codigoProduto + " - ");
                        hmTemp.put("produto", itemPedido.nomeProduto);
                        // Whole-unit mode shows the truncated integer, e.g. 2.75 displays as 2.
                        if(Parametros.Pedido_PermitirQuantidadeFracionada) {
                            hmTemp.put("quantidade", "" + Formatador.formataValor(itemPedido.quantidade.toString()));
                        }else{
                            hmTemp.put("quantidade", "" + itemPedido.quantidade.intValue());
                        }
                        hmTemp.put("preco", Formatador.formataValor(itemPedido.preco.toString()));
                        hmTemp.put("tabela", Formatador.formataValor(itemPedido.tabela.toString()));
                        // The "Escondido" keys carry raw values beside the formatted ones.
                        hmTemp.put("tabelaEscondido", itemPedido.tabela.toString());
                        hmTemp.put("desconto", Formatador.formataValor(itemPedido.desconto.toString()));
                        hmTemp.put("total", "" + Formatador.formataValor(itemPedido.total.toString()));
                        hmTemp.put("totalEscondido", itemPedido.total.toString());
                        hmTemp.put("scoreCusto", itemPedido.scoreCusto);
                        hmTemp.put("corCusto", itemPedido.corCusto);
                        hmTemp.put("campanha", itemPedido.campanha);
                        hmTemp.put("descricaoCampanha", itemPedido.descricaoCampanha);


                        al.add(hmTemp);
                    }

                }
                c.close();
            }
        }

        //Pedidos já encerrados: exibir também os itens cujo produto não foi encontrado.
        if (Constantes.situacaoRascunho == SituacaoRascunhoEnum.EXIBIR_PEDIDO) {

            // Lines whose product was not found are listed with the not-found marker so a closed
            // order still shows every line.
            ArrayList<ItemPedido> itensInexistentesRascunho = new ArrayList<ItemPedido>(hmTemporario.values());

            for (int i = 0; i < itensInexistentesRascunho.size(); i++) {
                itemPedido = itensInexistentesRascunho.get(i);
                hmTemp = new HashMap<String, String>();
                hmTemp.put("produto", DESCRICAO_PRODUTO_NAO_ENCONTRADO);
                hmTemp.put("idItem", itemPedido.idItem);
                hmTemp.put("codigoProduto", itemPedido.codigoProduto + " - ");
                if(Parametros.Pedido_PermitirQuantidadeFracionada) {
                    hmTemp.put("quantidade", "" + itemPedido.quantidade);
                }else{
                    hmTemp.put("quantidade", "" + itemPedido.quantidade.intValue());
                }
                hmTemp.put("preco", Formatador.formataValor(itemPedido.preco.toString()));
                hmTemp.put("tabela", Formatador.formataValor(itemPedido.tabela.toString()));
                hmTemp.put("tabelaEscondido", itemPedido.tabela.toString());
                hmTemp.put("desconto", Formatador.formataValor(itemPedido.desconto.toString()));
                hmTemp.put("total", "" + Formatador.formataValor(itemPedido.total.toString()));
                hmTemp.put("totalEscondido", itemPedido.total.toString());
                hmTemp.put("scoreCusto", itemPedido.scoreCusto);
                hmTemp.put("corCusto", itemPedido.corCusto);
                hmTemp.put("campanha", itemPedido.campanha);
                hmTemp.put("descricaoCampanha", itemPedido.descricaoCampanha);

                al.add(hmTemp);
            }
        }

        // Rows are sorted by numeric idItem, ascending.
        Collections.sort(al, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> a1, HashMap<String, String> a2) {
                return (Integer.valueOf(a1.get("idItem")) - Integer.valueOf(a2.get("idItem")));
            }
        });

        //Não permite descontos. Colocando o desconto tachado
        if (permiteDesconto == 0) {
            TextView tvDesconto = ((TextView) findViewById(R.id.tvHeaderDesconto_itenspedido));
            tvDesconto.setPaintFlags(tvDesconto.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // Key and view-id arrays must stay aligned index by index; this pair leaves out
            // "desconto", so the discount column is not bound.
            ItemSimpleAdapter lsa = new ItemSimpleAdapter(this, al, R.layout.linhaitem, new String[]{"idItem", "codigoProduto", "produto", "quantidade", "preco", "tabela", "tabelaEscondido", "total", "totalEscondido", "scoreCusto", "corCusto", "campanha", "descricaoCampanha"}, new int[]{R.id.tvIdItem_linhaitem, R.id.tvCodigoProduto_linhaitem, R.id.tvProduto_linhaitem, R.id.tvQuantidade_linhaitem, R.id.tvPreco_linhaitem, R.id.tvTabela_linhaitem, R.id.tvTabelaEscondido_linhaitem, R.id.tvTotal_linhaitem, R.id.tvTotalEscondido_linhaitem, R.id.tvScoreCusto_linhaitem, R.id.tvCorCusto_linhaitem,R.id.tvCampanha_linhaitem,R.id.tvDescricaoCampanha_linhaitem});
            lvListaItens.setAdapter(lsa);

        } else {

            ItemSimpleAdapter lsa = new ItemSimpleAdapter(this, al, R.layout.linhaitem, new String[]{"idItem", "codigoProduto", "produto", "quantidade", "preco", "tabela", "tabelaEscondido", "desconto", "total", "totalEscondido", "scoreCusto", "corCusto", "campanha", "descricaoCampanha"}, new int[]{R.id.tvIdItem_linhaitem, R.id.tvCodigoProduto_linhaitem, R.id.tvProduto_linhaitem, R.id.tvQuantidade_linhaitem, R.id.tvPreco_linhaitem, R.id.tvTabela_linhaitem, R.id.tvTabelaEscondido_linhaitem, R.id.tvDesconto_linhaitem, R.id.tvTotal_linhaitem, R.id.tvTotalEscondido_linhaitem, R.id.tvScoreCusto_linhaitem, R.id.tvCorCusto_linhaitem, R.id.tvCampanha_linhaitem, R.id.tvDescricaoCampanha_linhaitem});
            lvListaItens.setAdapter(lsa);
        }
        // Restores the saved scroll position, clamped to the last row when it is beyond the row
        // count, keeping the current top offset of the first child.
        if (posicaoPrimeiroItemVisivel > 0 && lvListaItens.getCount() > 0) {
            if (posicaoPrimeiroItemVisivel > lvListaItens.getCount()) {
                posicaoPrimeiroItemVisivel = lvListaItens.getCount() - 1;
            }
            View v = lvListaItens.getChildAt(0);
            int topo = (v == null) ? 0 : v.getTop();


            lvListaItens.setSelectionFromTop(posicaoPrimeiroItemVisivel, topo);
        }

        //Aplicar o desconto comercial do prazo selecionado.
        if(!Parametros.Pedido_ApresentarDescontoComercialPorItem) {
            // The term's percentage is parsed as an Integer, e.g. 190.00 × 3 = 570.00, then / 100
            // gives a discount of 5.70; in per-item mode the field keeps its previous value.
            BigDecimal descontoComercial = bigDecimal("0");
            if (sPrazoPedido != null && sPrazoPedido.getSelectedItem() != null) {
                String desconto = ((HashMap<String, String>) sPrazoPedido.getSelectedItem()).get("DescontoComercial");
                if (desconto != null) {
                    descontoComercial = bigDecimal(Integer.valueOf(desconto).intValue());
                }
            }
            this.descontoComercial = totalPedido.multiply(descontoComercial).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).divide(cem, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
        }

        // The shown total is totalPedido minus the commercial discount.
        tvTotal.setText("R$ " + Formatador.formataValor(totalPedido.subtract(descontoComercial).toString()));
        tvTotalItens.setText("" + totalItens.intValue());
        if(Parametros.Pedido_PermitirQuantidadeFracionada) {
            tvTotalUnidades.setText(""+totalUnidades);
        }else{
            tvTotalUnidades.setText("" + totalUnidades.intValue());
        }

        // The weight label is hidden when the total weight is zero.
        if (totalPeso.compareTo(BigDecimal.ZERO) == 0) {
            tvPeso.setVisibility(View.INVISIBLE);
        } else {
            tvPeso.setVisibility(View.VISIBLE);
            tvPeso.setText("Peso: " + Formatador.formataValor(totalPeso.toString()) + "kg");
        }

        if (Parametros.Produto_CalcularMargem) {
            if (totalPedido.compareTo(Pedido.zero) != 0) {
                // Margin = 100 × (1 − reference/total), e.g. reference 150 and total 200 give
                // 25.00%.
                String margem = cem.multiply(um.subtract(totalReferenciaPedido.divide(totalPedido, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN))).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).toString();
                tvFlex.setText("Margem: " + Formatador.formataValor(margem) + "%");
            } else {
                tvFlex.setText("Margem: 0,00%");
            }
        } else {
            if (totalPedido.compareTo(zero) != 0) {
                // The negotiation percentage is relative to the table-price total (total − flex),
                // e.g. flex −5 with total 95 gives 100 × −5 / 100 = −5.00%.
                flexPercentual = cem.multiply(flex).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).divide(totalPedido.add(flex.negate()),Util.casasDecimaisOperacao(),BigDecimal.ROUND_DOWN);

                // The tax percentage is only recomputed when tax applies, otherwise it keeps its
                // previous value.
                if (calculaSTCliente || Parametros.Pedido_CalcularST || Parametros.Pedido_CalcularIPI) {
                    flexPercentualImposto = cem.multiply(flexImposto).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).divide(totalPedidoImposto.add(flexImposto.negate()), Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
                }
            } else {
                flex = zero;
                flexPercentual = zero;
                flexImposto = zero;
                flexPercentualImposto = zero;
            }

            String textoFlex = "Negociação (" + Formatador.formataValor(flexPercentual.toString()) + "%):\n";
            textoFlex += "R$ " + Formatador.formataValor(flex.toString());
            tvFlex.setText(textoFlex);
        }

        // Once the draft has items the price table is locked; with no items it is enabled only
        // when not blocked by parameter and the customer has more than one table.
        if (totalItens.compareTo(BigDecimal.ZERO) > 0) {
            sTabelaPreco.setEnabled(false);
        } else if(!Parametros.Pedido_BloquearTabelaPadraoCliente && qtdTabelaPrecoCliente>1) {
            sTabelaPreco.setEnabled(true);
        }

        // Captured once per instance; alterarPedido later subtracts it from the seller's
        // accumulated flex.
        if (!Parametros.Produto_CalcularMargem && primeiraInicializacaoTela) {
            flexPedidoOriginal = flex;
            primeiraInicializacaoTela = false;
        }

        // Tax figures show only when tax applies and the tax total differs from the plain total.
        if ((calculaSTCliente || Parametros.Pedido_CalcularST || Parametros.Pedido_CalcularIPI) && totalPedidoImposto.compareTo(totalPedido) != 0) {
            tvTotalImposto.setText("Total+Impostos R$ " + Formatador.formataValor(totalPedidoImposto.toString()));
            String textoFlexImposto = "Negociação+Impostos (" + Formatador.formataValor(flexPercentualImposto.toString()) + "%):\n";
            textoFlexImposto += "R$ " + Formatador.formataValor(flexImposto.toString());
            tvFlexImposto.setText(textoFlexImposto);
            tvTotalImposto.setVisibility(View.VISIBLE);
            tvFlexImposto.setVisibility(View.VISIBLE);
        } else {
            tvTotalImposto.setVisibility(View.INVISIBLE);
            tvFlexImposto.setVisibility(View.INVISIBLE);
        }

        // Outside working hours a dialog is shown whose OK closes the screen.
        if (!Util.isHorarioTrabalho()) {
            showDialog(DIALOG_FORA_HORARIO_TRABALHO);
        }
    }

    /**
     * While editing, back asks before leaving and keeps the draft; in view-only mode it discards
     * the draft and closes.
     */
    @Override
    public void onBackPressed() {
        if (Constantes.situacaoRascunho != SituacaoRascunhoEnum.EXIBIR_PEDIDO) {
            showDialog(DIALOG_VOLTAR);
        } else {
            RepositorioOperacoesPedido.instance().excluirRascunho();
            finish();
        }
    }

    /**
     * Builds dialogs by id. Dialogs returned from inside the switch skip the shared alert, and
     * showDialog caches one dialog per id, so those with changing text call removeDialog on
     * dismiss or are refreshed in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        AlertDialog alert;

        builder = new AlertDialog.Builder(this);
        switch (id) {
            // Rebuilt each time because removeDialog runs on dismiss; OK recalculates item prices
            // for the new percentage, stores the term only if that succeeded, and otherwise
            // returns the spinner to tempSelectedPrazo.
            case DIALOG_ALTERAR_PRAZO_DESCONTO_COMERCIAL_POR_ITEM:
                AlertDialog.Builder builderDescontoComercialPorItem = new AlertDialog.Builder(this);
                builderDescontoComercialPorItem.setTitle("Alterar condição de pagamento")
                        .setMessage("O prazo escolhido possui uma condição diferente do anterior. Ao confirmar, os preços dos itens serão alterados para o preço padrão da nova condição. Deseja confirmar?")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Toast.makeText(getApplicationContext(), "Aguarde a atualização dos preços...", Toast.LENGTH_SHORT).show();
                                boolean recalculouPrecos = false;
                                // Without a picked percentage or a state code nothing is
                                // recalculated and the term change is undone.
                                if(percentualDescontoComercial != null && ufCliente != null) {
                                    recalculouPrecos = RepositorioOperacoesPedido.instance().retificarPrecosDescontoComercialPorItem(ufCliente, percentualDescontoComercial);
                                    if (recalculouPrecos) {
                                        RepositorioRascunhoPedido.instance().alterarPrazo(prazoDescontoComercial);
                                    }
                                }
                                if(recalculouPrecos) {
                                    Toast.makeText(getApplicationContext(), "Preços atualizados!", Toast.LENGTH_SHORT).show();
                                    atualizarRascunhoPedido();
                                    tempSelectedPrazo = sPrazoPedido.getSelectedItemPosition();
                                } else {
                                    // Selecting the stored position again makes the listener see
                                    // the stored term, so it does not reopen this dialog.
                                    sPrazoPedido.setSelection(tempSelectedPrazo);
                                    Toast.makeText(getApplicationContext(), "Não foi possível recalcular os preços dos produtos. O prazo não foi alterado.", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Cancelling returns the spinner to the previously accepted term.
                                sPrazoPedido.setSelection(tempSelectedPrazo);
                                return;
                            }
                        });

                Dialog dialogDescontoComercialPorItem =  builderDescontoComercialPorItem.create();
                dialogDescontoComercialPorItem.setOnDismissListener(new Dialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(DIALOG_ALTERAR_PRAZO_DESCONTO_COMERCIAL_POR_ITEM);

                    }
                });
                return dialogDescontoComercialPorItem;
            // Has only an OK button, so the lower term discount cannot be declined once chosen;
            // its message includes descontoAnteriorPorPrazo, so it is removed on dismiss and
            // rebuilt next time.
            case DIALOG_DESCONTO_POR_PRAZO:
                AlertDialog.Builder builderDescontoPorPrazo = new AlertDialog.Builder(this);
                builderDescontoPorPrazo.setTitle("Retirar desconto dos itens")
                        .setMessage("O prazo escolhido anteriormente permitia desconto de " + descontoAnteriorPorPrazo + "%. O desconto, caso tenha sido concedido, será retirado dos itens do pedido. Dependendo da quantidade de itens, essa operação pode demorar. Aperte OK para continuar.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (sPrazoPedido != null && sPrazoPedido.getSelectedItem() != null) {
                                    String codigo = ((HashMap<String, String>) sPrazoPedido.getSelectedItem()).get("Codigo");

                                    // Item discounts are brought down to the new term's limit; the
                                    // term is stored whatever the result, and only on success is
                                    // the draft saved and the screen restarted.
                                    boolean ok = RepositorioOperacoesPedido.instance().retificarPrecosDescontoAdicional(descontoPorPrazo);

                                    RepositorioRascunhoPedido.instance().alterarPrazo(codigo);
                                    if (ok) {
                                        atualizarRascunhoPedido();
                                        comecarNovaActivity(Pedido.class, true);
                                    }
                                }
                            }
                        });

                Dialog dialogDescontoPorPrazo =  builderDescontoPorPrazo.create();
                dialogDescontoPorPrazo.setOnDismissListener(new Dialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(DIALOG_DESCONTO_POR_PRAZO);

                    }
                });
                return dialogDescontoPorPrazo;
            // Opens on the departure date currently held in the fields.
            case DIALOG_DATASAIDA:
                return new DatePickerDialog(this,
                        mDateSetListener,
                        dataSaidaYear, dataSaidaMonth, dataSaidaDay);
            // Confirming deletes the draft for both new and altered orders, then closes the
            // screen.
            case DIALOG_CONFIRMACAO_CANCELAMENTO:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(Constantes.situacaoRascunho == SituacaoRascunhoEnum.ALTERAR_PEDIDO ? "Deseja realmente cancelar a alteração deste Pedido?" : "Deseja realmente cancelar a criação deste Pedido?")
                        .setCancelable(false)
                        .setPositiveButton("Sim",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        RepositorioOperacoesPedido.instance().excluirRascunho();
                                        finish();
                                    }
                                })
                        .setNegativeButton("Não",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                alert = builder.create();
                break;
            // The prefix is followed by each message, each starting with a line break; later shows
            // of the cached dialog get fresh text from onPrepareDialog.
            case DIALOG_VERIFICACOES:
                builder = new AlertDialog.Builder(this);
                String s = "Existem pendências: ";
                for (String verificacao : verificacoes) {
                    s += verificacao;
                }
                builder.setMessage(s)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;
            // OK deletes the draft only for a new order, then closes the screen in every case.
            case DIALOG_SITUACAO_CLIENTE:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("A situação atual do cliente não permite venda.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (Constantes.situacaoRascunho == SituacaoRascunhoEnum.NOVO_PEDIDO) {
                                    RepositorioOperacoesPedido.instance().excluirRascunho();
                                }
                                finish();
                            }
                        });
                alert = builder.create();
                break;
            case DIALOG_ALTERAR_CLIENTE:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Não é possível alterar o cliente de um pedido que já possui itens.")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                alert = builder.create();
                break;
            case DIALOG_CONFIRMACAO_ENCERRAR:
                builder = new AlertDialog.Builder(this);

                String mensagem;

                // Credit warning example: available 500.00 and total 620.00 give the exceeds-limit
                // text; a null or zero credit gives the plain question.
                if (disponivelCredito != null && !disponivelCredito.equals(zero) && disponivelCredito.compareTo(totalPedido) < 0)
                    mensagem = "Pedido excede o limite de crédito disponível de R$ " + Formatador.formataValor(disponivelCredito.toString()) + ". Deseja realmente Encerrar este Pedido?";
                else mensagem = "Deseja realmente Encerrar este Pedido?";

                builder.setMessage(mensagem)
                        .setCancelable(false)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Removing the dialog makes the next show rebuild the message with
                                // current totals.
                                removeDialog(DIALOG_CONFIRMACAO_ENCERRAR);
                                if (Constantes.situacaoRascunho == SituacaoRascunhoEnum.ALTERAR_PEDIDO) {
                                    alterarPedido();
                                } else {
                                    encerrarPedido();
                                }
                            }
                        })
                        .setNegativeButton("Não",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        removeDialog(DIALOG_CONFIRMACAO_ENCERRAR);
                                        // Declining re-enables the close button.
                                        bEncerrar.setEnabled(true);
                                    }
                                });
                alert = builder.create();
                break;
            // Built through a helper so onPrepareDialog can reuse it with the current item name.
            case DIALOG_EXCLUIR_ITEM:
                return mostrarPerguntaExclusaoItem(null);
            case DIALOG_EXCLUIR_ITEM_NAO_ENCONTRADO:
                return mostrarPerguntaExclusaoItemNaoEncontrado(null);
            // Yes saves the draft (except in view-only mode) and closes the screen.
            case DIALOG_VOLTAR:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Deseja sair do pedido? (Os dados serão mantidos no rascunho)")
                        .setCancelable(false)
                        .setPositiveButton("Sim",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog, final int id) {
                                        if (Constantes.situacaoRascunho != SituacaoRascunhoEnum.EXIBIR_PEDIDO) {
                                            atualizarRascunhoPedido();
                                        }
                                        finish();
                                    }
                                })
                        .setNegativeButton("Não",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                alert = builder.create();
                break;
            case DIALOG_MAXIMOITENS:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("A quantidade máxima de Itens permitida por Pedido é: " + Parametros.Pedido_MaximoItens + ".")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;
            // Both dates are shown as dd/MM/yyyy; "Alterar Data" opens the system date settings
            // and closes this screen.
            case DIALOG_DATAINVALIDA:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("A data atual do celular " + DataUtil.formataData(new Date(), "dd/MM/yyyy") + " está anterior à data do último do pedido " + DataUtil.formataData(dataUltimoPedido, "dd/MM/yyyy") + ". Deseja continuar assim mesmo ou atualizar a data do celular?")
                        .setCancelable(false)
                        .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Alterar Data", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_DATE_SETTINGS);
                                startActivity(i);
                                finish();
                            }
                        });

                alert = builder.create();
                break;
            case DIALOG_BASEINVALIDA:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("A base de dados utilizada está inválida. Tente sair do aplicativo e entrar novamente. Caso o erro persista, favor entrar em contato com o suporte.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                finish();
                            }
                        });
                alert = builder.create();
                break;
            // The message includes produtosExcluidos as stored when the dialog is first built.
            case DIALOG_PRODUTOS_INEXISTENTES:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Os seguintes produtos não existem mais na sua tabela de produtos e serão excluídos do pedido criado: " + produtosExcluidos)
                        .setCancelable(false)
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;
            case DIALOG_APAGAR_OBSERVACAO_LOGISTICA:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Observação Logística")
                        .setMessage("Deseja apagar a observação logística?")
                        .setCancelable(false)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                etObservacaoLogistica.setText("");
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;
            case DIALOG_APAGAR_OBSERVACAO:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Observação")
                        .setMessage("Deseja apagar a observação?")
                        .setCancelable(false)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                etObservacao.setText("");
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;
            case DIALOG_MAXIMO_FOTOS:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("A quantidade máxima de fotos permitida por Pedido é: " + Parametros.Pedido_MaximoFotos + ".")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;
            // Inflates the photo gallery layout and lets PedidoImagem.ajustarDialog set it up,
            // read-only when the order is being altered or viewed.
            case DIALOG_MOSTRAR_IMAGEM:
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
                View layout = inflater.inflate(R.layout.pedido_imagem, root, false);

                PedidoImagem.ajustarDialog(layout, this, (Constantes.situacaoRascunho == SituacaoRascunhoEnum.ALTERAR_PEDIDO
                        || Constantes.situacaoRascunho == SituacaoRascunhoEnum.EXIBIR_PEDIDO));

                Button bClose = (Button) layout.findViewById(R.id.bFechar_pedido_imagem);

                android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this);
                b.setView(layout);

                final android.app.AlertDialog d = b.create();

                bClose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                // Dismissal removes the cached dialog so the next opening reloads the photos, and
                // redraws the gallery button for the new count.
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(DIALOG_MOSTRAR_IMAGEM);
                        calcularFotosGaleria();
                    }
                });
                return d;
            // Yes hands deletion to PedidoImagem.excluirImagem.
            case DIALOG_EXCLUIR_IMAGEM:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Excluir imagem")
                        .setMessage("Deseja excluir a imagem?")
                        .setCancelable(false)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                PedidoImagem.excluirImagem();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });
                alert = builder.create();
                break;
            // OK closes the screen and the draft is kept.
            case DIALOG_ERROGERARNUMERO:

                builder = new AlertDialog.Builder(this);
                builder.setMessage("Ocorreu um erro ao gerar o número do pedido. Tente excluir o rascunho e refazer o pedido. Caso o erro persista, favor entrar em contato com o suporte.").setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                finish();
                            }
                        });
                alert = builder.create();

                break;
            case DIALOG_NAO_ALTERAR_IMAGEM:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("O pedido já foi encerrado. Não é possível alterar as imagens.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });
                alert = builder.create();
                break;
            case DIALOG_TIRAR_FOTO:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Você precisa anexar " + Parametros.Pedido_MinimoFotos + " fotos antes de incluir um item")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });
                alert = builder.create();
                break;
            // OK closes the screen; onCreate has already deleted the draft.
            case DIALOG_QUANTIDADE_MAXIMA_PEDIDOS:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Você atingiu a quantidade máxima de pedidos ("+Parametros.Pedido_BloquearPorQuantidadeMaximaPedidos+") armazenados no aplicativo. Envie os pedidos existentes para poder cadastrar um novo. ")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                finish();
                            }
                        });
                alert = builder.create();
                break;
            // The button is added to the created dialog; OK closes the screen.
            case DIALOG_FORA_HORARIO_TRABALHO:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Fora do horário de trabalho");
                alertDialogBuilder.setMessage("Você não pode utilizar o Argos agora, pois está fora do horário de trabalho " + Util.intervaloTrabalhoFormatado());
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                return alertDialog;
            case DIALOG_SEM_PERMISSAO_ANDROID:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Você precisa dar permissão ao aplicativo para conseguir tirar fotos.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;
            // A plain Dialog filled by apresentaDialogAtualizar; onPrepareDialog runs it again so
            // each showing reloads the contact.
            case DIALOG_ATUALIZAR_CLIENTE:
                Dialog dialogAtualizar = new Dialog(this);
                return apresentaDialogAtualizar(dialogAtualizar);
            // Unknown ids produce no dialog.
            default:
                return null;
        }

        return alert;
    }

    /**
     * Runs before every show, cached ones included, refreshing the pending-issues text, the item
     * name and the contact data.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
            case DIALOG_VERIFICACOES:
                String s = "Existem pendências: ";
                for (String verificacao : verificacoes) {
                    s += verificacao;
                }
                ((AlertDialog)dialog).setMessage(s);
                break;
            case DIALOG_EXCLUIR_ITEM:
                mostrarPerguntaExclusaoItem(dialog);
                break;
            case DIALOG_ATUALIZAR_CLIENTE:
                apresentaDialogAtualizar(dialog);
                break;
        }
    }

    /**
     * Reuses the passed dialog or creates one; Yes deletes the item idItemExclusao and calls
     * onResume directly so parameters, totals and the list are recomputed at once.
     */
    private Dialog mostrarPerguntaExclusaoItem(Dialog dialog) {
        AlertDialog alert = (AlertDialog) dialog;
        if (alert == null)
            alert = new AlertDialog.Builder(this).create();

        alert.setTitle("Excluir item");
        alert.setMessage("Deseja realmente excluir o item " + nomeItemExclusao + "?");
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RepositorioRascunhoPedidoItens.instance().excluirRascunhoPedidoItem(idItemExclusao);
                onResume();
                dialog.dismiss();
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return alert;
    }

    /**
     * Same flow as the item deletion dialog but with fixed text, so no refresh is needed;
     * idItemExclusao is read when Yes is pressed.
     */
    private Dialog mostrarPerguntaExclusaoItemNaoEncontrado(Dialog dialog) {
        AlertDialog alert = (AlertDialog) dialog;
        if (alert == null)
            alert = new AlertDialog.Builder(this).create();

        alert.setTitle("Produto inexistente");
        alert.setMessage("O item escolhido não está mais na tabela de venda. Deseja excluir do pedido?");
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RepositorioRascunhoPedidoItens.instance().excluirRascunhoPedidoItem(idItemExclusao);
                onResume();
                dialog.dismiss();
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return alert;
    }

    /**
     * Runs on the background task; selects the draft's type if listed, otherwise, when the draft
     * has none, the first row flagged default (column 2 equal to 1) is selected and written into
     * the draft; after that write the null check fails, so later default rows are ignored.
     */
    public void preencherTipoPedido() {
        Cursor c = RepositorioTipoPedido.instance().consultarTipoPedidoCliente(rascunhoPedido.getCodigoCliente());
        HashMap<String, String> hmTemp;

        alTipoPedido = new ArrayList<HashMap<String, String>>();

        padraoTipoPedido = 0;

        int i = 0;
        while (c.moveToNext()) {

            hmTemp = new HashMap<String, String>();
            hmTemp.put("Codigo", c.getString(0));
            hmTemp.put("Descricao", c.getString(1));
            alTipoPedido.add(hmTemp);

            if (c.getString(0).equals(rascunhoPedido.getCodigoTipoPedido())) {
                padraoTipoPedido = i;
            } else if (rascunhoPedido.getCodigoTipoPedido() == null && c.getInt(2) == 1) {
                padraoTipoPedido = i;
                rascunhoPedido.setCodigoTipoPedido(c.getString(0));
            }
            i++;
        }
        // If the draft's code is not in the list and no default applies, position 0 stays
        // selected.
        qtdTipoPedido = c.getCount();
        c.close();
    }

    /**
     * With fewer than two types the spinner is disabled; the listener shows the justification
     * spinner for code "NV" and reloads its options on each change.
     */
    public void carregarTipoPedido() {

        SpinnerSimplesAdapter ssaTipoPedido = new SpinnerSimplesAdapter(this, alTipoPedido, R.layout.linhapedido_opcoes, new String[]{"Descricao"}, new int[]{R.id.tvOpcao_linhapedido_opcoes});
        sTipoPedido.setAdapter(ssaTipoPedido);

        if (qtdTipoPedido > 0) {
            sTipoPedido.setSelection(padraoTipoPedido);
        }
        if (qtdTipoPedido < 2) {
            sTipoPedido.setEnabled(false);
        } else {
            sTipoPedido.setEnabled(true);
        }

        sTipoPedido.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
                if ("NV".equals(((HashMap<String, String>) av.getSelectedItem()).get("Codigo"))) {
                    exibirJustificativaNaoVenda = true;
                } else {
                    exibirJustificativaNaoVenda = false;
                }
                preencherJustificativaNaoVenda();
                carregarJustificativaNaoVenda();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Position 0 is a blank option, so spinner positions equal cursor rows plus one; when the
     * draft's justification is not found the blank stays selected and the pending check reports
     * it.
     */
    public void preencherJustificativaNaoVenda() {
        if (exibirJustificativaNaoVenda) {
            Cursor c = RepositorioJustificativaPedido.instance().consultarJustificativaPedido();

            HashMap<String, String> hmTemp;

            alJustificativaNaoVenda = new ArrayList<HashMap<String, String>>();

            hmTemp = new HashMap<String, String>();
            hmTemp.put("Codigo", "");
            hmTemp.put("Descricao", "");
            alJustificativaNaoVenda.add(hmTemp);
            padraoJustificativaNaoVenda = 0;

            int i = 1;
            while (c.moveToNext()) {
                hmTemp = new HashMap<String, String>();
                hmTemp.put("Codigo", c.getString(1));
                hmTemp.put("Descricao", c.getString(2));
                alJustificativaNaoVenda.add(hmTemp);

                if (c.getString(1).equals(rascunhoPedido.getJustificativa())) {
                    padraoJustificativaNaoVenda = i;
                }
                i++;

            }
            // Counts only cursor rows, not the blank option.
            qtdJustificativaNaoVenda = c.getCount();
            c.close();
        }
    }

    public void carregarJustificativaNaoVenda() {
        TextView tvJustificativa = (TextView) findViewById(R.id.tvLabelJustificativa_pedido);
        if (exibirJustificativaNaoVenda) {
            SpinnerSimplesAdapter ssaJustificativa = new SpinnerSimplesAdapter(this, alJustificativaNaoVenda, R.layout.linhapedido_opcoes, new String[]{"Descricao"}, new int[]{R.id.tvOpcao_linhapedido_opcoes});
            sJustificativa.setAdapter(ssaJustificativa);

            if (qtdJustificativaNaoVenda > 0) {
                sJustificativa.setSelection(padraoJustificativaNaoVenda);
            }
            sJustificativa.setVisibility(View.VISIBLE);
            tvJustificativa.setVisibility(View.VISIBLE);
        } else {
            sJustificativa.setVisibility(View.INVISIBLE);
            tvJustificativa.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same selection rule as the order type, but a default term is also persisted with
     * alterarPrazo so retornarPrazoRascunho sees it when the listener compares.
     */
    public void preencherPrazoPedido() {
        Cursor c = RepositorioPrazo.instance().consultarPrazoCliente(rascunhoPedido.getCodigoCliente());
        HashMap<String, String> hmTemp;

        alPrazo = new ArrayList<HashMap<String, String>>();

        padraoPrazo = 0;

        int i = 0;
        while (c.moveToNext()) {
            hmTemp = new HashMap<String, String>();
            hmTemp.put("Codigo", c.getString(0));
            hmTemp.put("Descricao", c.getString(1));
            // Column 3 holds the term's commercial discount, read by the spinner listener and
            // atualizarInformacoes.
            hmTemp.put("DescontoComercial", c.getString(3));
            alPrazo.add(hmTemp);

            if (c.getString(0).equals(rascunhoPedido.getCodigoPrazo())) {
                padraoPrazo = i;
            } else if (rascunhoPedido.getCodigoPrazo() == null && c.getInt(2) == 1) {
                padraoPrazo = i;
                rascunhoPedido.setCodigoPrazo(c.getString(0));
                RepositorioRascunhoPedido.instance().alterarPrazo(rascunhoPedido.getCodigoPrazo());
            }
            i++;
        }

        qtdPrazo = c.getCount();
        c.close();
    }

    /**
     * Binds the term spinner and records the starting position as the accepted one.
     */
    public void carregarPrazoPedido() {
        SpinnerSimplesAdapter ssaPrazo = new SpinnerSimplesAdapter(this, alPrazo, R.layout.linhapedido_opcoes, new String[]{"Descricao"}, new int[]{R.id.tvOpcao_linhapedido_opcoes});
        sPrazoPedido.setAdapter(ssaPrazo);
        if (qtdPrazo > 0) {
            sPrazoPedido.setSelection(padraoPrazo);
        }
        if (qtdPrazo < 2) {
            sPrazoPedido.setEnabled(false);
        } else {
            sPrazoPedido.setEnabled(true);
        }
        tempSelectedPrazo = sPrazoPedido.getSelectedItemPosition();

        // On each selection: recomputes the commercial discount, compares the picked term with the
        // one stored in the draft, and either stores it, asks for confirmation, or in per-item
        // mode returns early while its dialog is open.
        sPrazoPedido.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> av, View v, int position, long id) {

                HashMap<String, String> prazoSelecionado = (HashMap<String, String>) av.getSelectedItem();

                // The percentage is parsed as an Integer, e.g. "3" becomes 3.00; a missing value
                // means zero.
                String desconto = prazoSelecionado.get("DescontoComercial");
                if (desconto != null) {
                    percentualDescontoComercial = bigDecimal(Integer.valueOf(desconto).intValue());
                } else {
                    percentualDescontoComercial = bigDecimal("0");
                }
                // Outside per-item mode the shown total updates immediately, e.g. 570.00 at 3
                // becomes 570.00 − 17.10 = 552.90.
                if(!Parametros.Pedido_ApresentarDescontoComercialPorItem) {
                    descontoComercial = totalPedido.multiply(percentualDescontoComercial.divide(cem, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN)).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
                }
                tvTotal.setText("R$ " + Formatador.formataValor(totalPedido.subtract(descontoComercial).toString()));

                String prazoAtual = RepositorioRascunhoPedido.instance().retornarPrazoRascunho();
                prazoDescontoComercial = prazoSelecionado.get("Codigo");

                // Nothing is stored when the picked term equals the draft's stored term.
                if(prazoDescontoComercial != null && !prazoDescontoComercial.equals(prazoAtual)) {
                    if(Parametros.Pedido_ApresentarDescontoComercialPorItem) {
                        BigDecimal percentualPrazoAtual = bigDecimal(RepositorioPrazo.instance().consultarDescontoComercialCliente(rascunhoPedido.getCodigoCliente(), prazoAtual));
                        // With items present and a different percentage the prices must be
                        // recalculated, so the dialog decides and this call returns without
                        // recomputing or moving tempSelectedPrazo.
                        if (totalItens.compareTo(BigDecimal.ZERO) > 0 && percentualPrazoAtual.compareTo(percentualDescontoComercial) != 0) {
                            showDialog(DIALOG_ALTERAR_PRAZO_DESCONTO_COMERCIAL_POR_ITEM);
                            return;
                        } else {
                            RepositorioRascunhoPedido.instance().alterarPrazo(prazoDescontoComercial);
                        }
                    } else {
                        // Only a lower term discount asks for confirmation, e.g. 5 → 2 opens the
                        // dialog while 2 → 5 is stored directly; in both cases the code below
                        // still runs.
                        String desconto2 = RepositorioPrazo.instance().consultarDescontoPorPrazoCliente(rascunhoPedido.getCodigoCliente(), prazoAtual);
                        descontoAnteriorPorPrazo = bigDecimal(desconto2);

                        desconto2 = RepositorioPrazo.instance().consultarDescontoPorPrazoCliente(rascunhoPedido.getCodigoCliente(), prazoDescontoComercial);
                        descontoPorPrazo = bigDecimal(desconto2);

                        if (descontoAnteriorPorPrazo.compareTo(descontoPorPrazo) > 0) {
                            showDialog(DIALOG_DESCONTO_POR_PRAZO);
                        } else {
                            RepositorioRascunhoPedido.instance().alterarPrazo(prazoDescontoComercial);
                        }
                    }
                }

                // Recomputes totals and records the current position as accepted.
                atualizarInformacoes();
                tempSelectedPrazo = sPrazoPedido.getSelectedItemPosition();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Same selection rule as the order type; the chosen payment code reaches storage later through
     * atualizarObjetoRascunho.
     */
    public void preencherFormaPagamento() {
        Cursor c = RepositorioFormaPagamento.instance().consultarFormaPagamentoCliente(rascunhoPedido.getCodigoCliente());
        HashMap<String, String> hmTemp;

        alFormaPagamento = new ArrayList<HashMap<String, String>>();

        padraoFormaPagamento = 0;

        int i = 0;
        while (c.moveToNext()) {
            hmTemp = new HashMap<String, String>();
            hmTemp.put("Codigo", c.getString(0));
            hmTemp.put("Descricao", c.getString(1));
            alFormaPagamento.add(hmTemp);

            if (c.getString(0).equals(rascunhoPedido.getCodigoFormaPagamento())) {
                padraoFormaPagamento = i;
            } else if (rascunhoPedido.getCodigoFormaPagamento() == null && c.getInt(2) == 1) {
                padraoFormaPagamento = i;
                rascunhoPedido.setCodigoFormaPagamento(c.getString(0));
            }
            i++;
        }

        qtdFormaPagamento = c.getCount();
        c.close();
    }

    public void carregarFormaPagamento() {
        SpinnerSimplesAdapter ssaPagamento = new SpinnerSimplesAdapter(this, alFormaPagamento, R.layout.linhapedido_opcoes, new String[]{"Descricao"}, new int[]{R.id.tvOpcao_linhapedido_opcoes});
        sPagamentoPedido.setAdapter(ssaPagamento);
        if (qtdFormaPagamento > 0) {
            sPagamentoPedido.setSelection(padraoFormaPagamento);
        }
        if (qtdFormaPagamento < 2) {
            sPagamentoPedido.setEnabled(false);
        } else {
            sPagamentoPedido.setEnabled(true);
        }
    }

    /**
     * Builds a list only when the customer has two or more delivery types; with one its code is
     * taken silently, and with none the draft's code is left as it was, possibly null, which the
     * pending check reports.
     */
    public void preencherTipoEntrega() {
        alTipoEntrega = new ArrayList<HashMap<String, String>>();

        Cursor c2 = null;
        c2 = RepositorioTipoEntrega.instance().consultarTipoEntregaCliente(rascunhoPedido.getCodigoCliente());

        qtdTipoEntrega = c2.getCount();
        padraoTipoEntrega = 0;

        if (qtdTipoEntrega >= 2) {
            HashMap<String, String> hmTemp2;
            int j = 0;
            while (c2.moveToNext()) {
                hmTemp2 = new HashMap<String, String>();
                hmTemp2.put("Codigo", c2.getString(0));
                hmTemp2.put("Descricao", c2.getString(1));
                alTipoEntrega.add(hmTemp2);
                if (c2.getString(0).equals(rascunhoPedido.getCodigoTipoEntrega())) {
                    padraoTipoEntrega = j;
                } else if (rascunhoPedido.getCodigoTipoEntrega() == null && c2.getInt(2) == 1) {
                    padraoTipoEntrega = j;
                    rascunhoPedido.setCodigoTipoEntrega(c2.getString(0));
                }
                j++;
            }
        } else if (c2.moveToFirst()) {
            rascunhoPedido.setCodigoTipoEntrega(c2.getString(0));
        }
        c2.close();
    }

    /**
     * With fewer than two types the spinner has no adapter and its table row is removed, so
     * atualizarObjetoRascunho keeps the code set in preencherTipoEntrega.
     */
    public void carregarTipoEntrega() {
        TextView tvTipoEntrega = (TextView) findViewById(R.id.tvLabelTipoEntrega_pedido);
        if (qtdTipoEntrega >= 2) {
            SpinnerSimplesAdapter ssaTipoEntrega = new SpinnerSimplesAdapter(this, alTipoEntrega, R.layout.linhapedido_opcoes, new String[]{"Descricao"}, new int[]{R.id.tvOpcao_linhapedido_opcoes});
            sTipoEntrega.setAdapter(ssaTipoEntrega);
            sTipoEntrega.setSelection(padraoTipoEntrega);
            sTipoEntrega.setVisibility(View.VISIBLE);
            tvTipoEntrega.setVisibility(View.VISIBLE);
        } else {
            sTipoEntrega.setVisibility(View.INVISIBLE);
            tvTipoEntrega.setVisibility(View.INVISIBLE);
            TableLayout tl = (TableLayout) findViewById(R.id.tlTabelaAbaPedido_pedido);
            TableRow tr = (TableRow) findViewById(R.id.trTipoEntrega);
            tl.removeView(tr);
        }
    }

    /**
     * Runs on the main thread in onCreate; a list is built only when at least two tables exist
     * overall and the customer has one or more, otherwise the customer's first table code goes
     * straight into the draft.
     */
    public void preencherTabelaPedido() {
        Cursor c = RepositorioTabelaPreco.instance().consultarTabelaPrecoCliente(rascunhoPedido.getCodigoCliente());
        qtdTabelaPrecoCliente = c.getCount();
        qtdTabelaPreco = RepositorioTabelaPreco.instance().quantidadeTabelas();
        if (qtdTabelaPreco >= 2 && qtdTabelaPrecoCliente > 0) {

            HashMap<String, String> hmTemp;

            alTabelaPreco = new ArrayList<HashMap<String, String>>();

            padraoTabelaPreco = 0;

            // Marks that several tables are in use; nothing in this screen sets it back to false.
            Constantes.variasTabelasPreco = true;
            int i = 0;
            while (c.moveToNext()) {
                hmTemp = new HashMap<String, String>();
                hmTemp.put("Codigo", c.getString(0));
                hmTemp.put("Descricao", c.getString(1));
                alTabelaPreco.add(hmTemp);

                if (c.getString(0).equals(rascunhoPedido.getCodigoTabelaPreco())) {
                    padraoTabelaPreco = i;
                } else if (rascunhoPedido.getCodigoTabelaPreco() == null && c.getInt(2) == 1) {
                    padraoTabelaPreco = i;
                    rascunhoPedido.setCodigoTabelaPreco(c.getString(0));
                }
                i++;
            }
        } else if (c.moveToFirst()) {
            rascunhoPedido.setCodigoTabelaPreco(c.getString(0));
        }
        c.close();
    }

    public void carregarTabelaPedido() {
        TextView tvTabelaPreco = (TextView) findViewById(R.id.tvLabelTabelaPreco_pedido);
        if (qtdTabelaPreco >= 2 && qtdTabelaPrecoCliente > 0) {
            SpinnerSimplesAdapter ssaTabelaPreco = new SpinnerSimplesAdapter(this, alTabelaPreco, R.layout.linhapedido_opcoes,
                    new String[]{"Descricao", "Codigo"}, new int[]{R.id.tvOpcao_linhapedido_opcoes, R.id.tvCodigo_linhapedido_opcoes});
            sTabelaPreco.setAdapter(ssaTabelaPreco);
            sTabelaPreco.setSelection(padraoTabelaPreco);
            sTabelaPreco.setVisibility(View.VISIBLE);
            tvTabelaPreco.setVisibility(View.VISIBLE);
            // The spinner is shown but stays disabled when the customer has a single table or the
            // default table is locked by parameter.
            if(qtdTabelaPrecoCliente > 1 && !Parametros.Pedido_BloquearTabelaPadraoCliente){
                sTabelaPreco.setEnabled(true);
            } else {
                sTabelaPreco.setEnabled(false);
            }
        } else {
            sTabelaPreco.setVisibility(View.INVISIBLE);
            tvTabelaPreco.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With two or more tables the code is read from the selected row's hidden code view bound in
     * carregarTabelaPedido, falling back to 1 when there is no selected view; with fewer, the
     * draft's code is converted by formatarCodigoTabelaPreco.
     */
    private int getIdTabelaSelecionada() {
        int idTabela;
        if (qtdTabelaPreco >= 2) {

            View v = sTabelaPreco.getSelectedView();

            if (v != null) {
                TextView tvCodigoTabelaPreco = (TextView) v.findViewById(R.id.tvCodigo_linhapedido_opcoes);

                if (tvCodigoTabelaPreco != null) {
                    idTabela = RepositorioTabelaPreco.instance().formatarCodigoTabelaPreco(tvCodigoTabelaPreco.getText().toString());
                } else {
                    idTabela = 1;
                }
            } else {
                idTabela = 1;
            }
        } else {
            idTabela = RepositorioTabelaPreco.instance().formatarCodigoTabelaPreco(rascunhoPedido.getCodigoTabelaPreco());
        }

        return idTabela;
    }

    /**
     * A negative Pedido_PrazoDataSaida hides the date; otherwise the draft's date is used or today
     * plus that many days is stored, e.g. 2 days from a Friday lands on Sunday, which
     * verificarPendenciasPedido rejects.
     */
    public void preencherDataSaida() {
        bDataSaida = (Button) findViewById(R.id.bDataSaida_pedido);
        TextView tvDataSaida = (TextView) findViewById(R.id.tvLabelDataSaida_pedido);

        int PrazoDataSaida = Parametros.Pedido_PrazoDataSaida;

        if (PrazoDataSaida < 0) {
            bDataSaida.setVisibility(View.INVISIBLE);
            tvDataSaida.setVisibility(View.INVISIBLE);
        } else {
            bDataSaida.setVisibility(View.VISIBLE);
            tvDataSaida.setVisibility(View.VISIBLE);

            Calendar cal = new GregorianCalendar();

            if (rascunhoPedido.getDataSaida() != null) {
                cal.setTime(rascunhoPedido.getDataSaida());
            } else {
                cal.setTime(new Date());
                cal.add(Calendar.DATE, PrazoDataSaida);
                rascunhoPedido.setDataSaida(cal.getTime());
            }

            dataSaidaDay = cal.get(Calendar.DAY_OF_MONTH);
            dataSaidaMonth = cal.get(Calendar.MONTH);
            dataSaidaYear = cal.get(Calendar.YEAR);

            atualizarDataSaida();

            bDataSaida.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_DATASAIDA);
                }
            });
        }
    }

    /**
     * Adds 1 to the zero-based month, so month index 0 shows as 1.
     */
    private void atualizarDataSaida() {
        bDataSaida.setText(new StringBuilder().append(dataSaidaDay).append("/").append(dataSaidaMonth + 1).append("/").append(dataSaidaYear).append(" "));
    }

    /**
     * Creates and persists a draft with the next order number for the seller, the start time, a
     * zero total and a UUID derived from the number; promoter mode fixes the type to NAO_VENDA.
     */
    public void criarRascunhoPedido(String codigo) {
        rascunhoPedido = new RascunhoPedido();
        rascunhoPedido.setCodigoCliente(codigo);
        rascunhoPedido.setNumero(RepositorioPedido.instance().consultarProximoNumeroPedido(Constantes.codigoVendedor));
        rascunhoPedido.setDataInicio(new Date());
        rascunhoPedido.setCodigoVendedor(Constantes.codigoVendedor);
        rascunhoPedido.setValorTotal(zero.abs());
        if(Parametros.Pedido_ModoPromotor){
            rascunhoPedido.setCodigoTipoPedido(TipoPedidoEnum.NAO_VENDA.getCodigo());
        }
        rascunhoPedido.setUUID(Util.retornaUUID(rascunhoPedido.getNumero()));
        RepositorioRascunhoPedido.instance().criarRascunhoPedido(rascunhoPedido);
    }

    /**
     * Loads the customer row (flex limit, state, notes, display name, discount flag, credit), then
     * the situation row, which can block the sale and colours the situation band.
     */
    public void preencherDadosCliente() {
        Cursor c;
        String nomeCliente = "";
        String nomeClienteBotao = "";
        String s;
        c = RepositorioCliente.instance().listarClientesPorCodigo(rascunhoPedido.getCodigoCliente());
        if (c != null) {
            if (c.moveToFirst()) {
                // The customer's maximum negotiation is read only when margin mode is off.
                if (!Parametros.Produto_CalcularMargem) {
                    flexMaximo = bigDecimal(c.getString(RepositorioCliente.POS_FlexMaximoPedido));
                }
                ufCliente = c.getString(RepositorioCliente.POS_UF);

                s = c.getString(RepositorioCliente.POS_Observacao);
                // 'R' shows the legal name; any other value shows the trade name.
                if(Parametros.Cliente_NomeExibicao=='R'){
                    nomeCliente += c.getString(RepositorioCliente.POS_RazaoSocial);
                }else{
                    nomeCliente += c.getString(RepositorioCliente.POS_NomeFantasia);
                }
                permiteDesconto = c.getInt(RepositorioCliente.POS_PermiteDescontoProduto);

                // Credit stays null when the column is null or empty.
                String credito = c.getString(RepositorioCliente.POS_DisponivelCredito);
                if (credito != null && credito.length() > 0) {
                    disponivelCredito = bigDecimal(credito);
                }
            } else {
                s = "";
            }
            c.close();
        } else {
            s = "";
        }

        c = RepositorioClienteSituacao.instance().consultarClienteSituacao(rascunhoPedido.getCodigoCliente());

        if (c.moveToNext()) {
            // Column 2 equal to 0 means the customer cannot buy; the dialog closes the screen,
            // except in view-only mode where it is not shown.
            if (c.getInt(2) == 0 && Constantes.situacaoRascunho != SituacaoRascunhoEnum.EXIBIR_PEDIDO) {
                showDialog(DIALOG_SITUACAO_CLIENTE);
            }

            String situacao = c.getString(1);


            // Only "Liberado", "Cortado" and "Bloqueado" change the band colour; other values keep
            // the layout's default.
            if(situacao != null) {
                if(situacao.equals("Liberado")) {
                    findViewById(R.id.rlLabelSituacao_pedido).setBackgroundResource(R.color.new_corSituacaoLiberadoCliente);
                } else if(situacao.equals("Cortado")) {
                    findViewById(R.id.rlLabelSituacao_pedido).setBackgroundResource(R.color.new_corSituacaoCortadoCliente);
                } else if(situacao.equals("Bloqueado")) {
                    findViewById(R.id.rlLabelSituacao_pedido).setBackgroundResource(R.color.new_corSituacaoBloqueadoCliente);
                }
            }

            if (permiteDesconto == 0) {
                situacao += " - Descontos Bloqueados";
            }

            ((TextView) findViewById(R.id.tvSituacaoCliente_pedido)).setText(situacao);
        }
        c.close();

        if(Parametros.Cliente_NomeExibicao=='R'){
            nomeClienteBotao = rascunhoPedido.getCodigoCliente() + " - " + nomeCliente;
        }else{
            nomeClienteBotao = rascunhoPedido.getCodigoCliente() + " - " + nomeCliente;
        }

        // The customer button stays disabled until the background task ends; pressing it saves the
        // draft and opens the customer list so another customer can be chosen.
        bNomeCliente.setText(nomeClienteBotao);
        bNomeCliente.setEnabled(false);
        bNomeCliente.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                atualizarRascunhoPedido();
                setParametroBoolean("TELA_PEDIDO", true);
                comecarNovaActivity(MeusClientes.class, true);
            }
        });

        ((TextView) findViewById(R.id.tvObservacaoCliente_pedido)).setText(s);
    }

    /**
     * Copies totals and choices into the in-memory draft; a spinner overrides a code only when it
     * has a selection, so hidden or empty spinners keep codes set by the preencher* methods.
     */
    public void atualizarObjetoRascunho() {
        rascunhoPedido.setValorTotal(totalPedido.subtract(descontoComercial));
        rascunhoPedido.setPeso(totalPeso);
        rascunhoPedido.setDescontoComercial(descontoComercial);

        // Promoter mode stores "0" for every option code and the NAO_VENDA type.
        if (!Parametros.Pedido_ModoPromotor) {

            if (sPagamentoPedido != null && sPagamentoPedido.getSelectedItem() != null) {
                HashMap<String, String> pagamentoSelecionado = (HashMap<String, String>) sPagamentoPedido.getSelectedItem();
                rascunhoPedido.setCodigoFormaPagamento(pagamentoSelecionado.get("Codigo"));
            }
            if (sPrazoPedido != null && sPrazoPedido.getSelectedItem() != null) {
                HashMap<String, String> prazoSelecionado = (HashMap<String, String>) sPrazoPedido.getSelectedItem();
                rascunhoPedido.setCodigoPrazo(prazoSelecionado.get("Codigo"));
            }
            if (sTabelaPreco != null && sTabelaPreco.getSelectedItem() != null) {
                HashMap<String, String> tabelaPrecoSelecionado = (HashMap<String, String>) sTabelaPreco.getSelectedItem();
                rascunhoPedido.setCodigoTabelaPreco(tabelaPrecoSelecionado.get("Codigo"));
            }
            //Sem tabela de preço definida, usar "0"
            if (rascunhoPedido.getCodigoTabelaPreco() == null) {
                rascunhoPedido.setCodigoTabelaPreco("0");
            }

            // Selecting the blank justification stores an empty code, which the pending check
            // reports for "NV" orders.
            if (sJustificativa != null && sJustificativa.getSelectedItem() != null) {
                HashMap<String, String> justificativaSelecionado = (HashMap<String, String>) sJustificativa.getSelectedItem();
                rascunhoPedido.setJustificativa(justificativaSelecionado.get("Codigo"));
            }
            if (sTipoPedido != null && sTipoPedido.getSelectedItem() != null) {
                HashMap<String, String> tipoPedidoSelecionado = (HashMap<String, String>) sTipoPedido.getSelectedItem();
                rascunhoPedido.setCodigoTipoPedido(tipoPedidoSelecionado.get("Codigo"));
            }
            if (sTipoEntrega != null && sTipoEntrega.getSelectedItem() != null) {
                HashMap<String, String> tipoEntregaSelecionado = (HashMap<String, String>) sTipoEntrega.getSelectedItem();
                rascunhoPedido.setCodigoTipoEntrega(tipoEntregaSelecionado.get("Codigo"));
            }
        } else {

            rascunhoPedido.setCodigoFormaPagamento("0");
            rascunhoPedido.setCodigoPrazo("0");
            rascunhoPedido.setCodigoTabelaPreco("0");
            rascunhoPedido.setJustificativa("0");
            rascunhoPedido.setCodigoTipoPedido(TipoPedidoEnum.NAO_VENDA.getCodigo());
            rascunhoPedido.setCodigoTipoEntrega("0");
        }

        if(etObservacao!=null){
            rascunhoPedido.setObservacao(etObservacao.getText() + "");
        }

        if(etObservacaoLogistica!=null){
            rascunhoPedido.setObservacaoLogistica(etObservacaoLogistica.getText() + "");
        }

        // The date is copied only when year and day have been set; both remain zero when
        // Pedido_PrazoDataSaida is negative.
        if (dataSaidaYear != 0 && dataSaidaDay != 0) {
            Calendar cal = new GregorianCalendar(dataSaidaYear, dataSaidaMonth, dataSaidaDay);
            rascunhoPedido.setDataSaida(cal.getTime());
        }
    }

    /**
     * Saves the draft with the coordinates, checks pending issues and, if there are none, stops
     * GPS, turns the draft into an order, records it on today's route and updates accumulated
     * flex.
     */
    public void encerrarPedido() {
        rascunhoPedido.setLatitude(latitude);
        rascunhoPedido.setLongitude(longitude);
        rascunhoPedido.setEndereco(endereco);
        atualizarRascunhoPedido();
        // With pending issues, a draft number that is null or shorter than 8 characters leads to
        // the invalid-base dialog instead of the issue list.
        if (!verificarPendenciasPedido()) {
            cancelarServicos();
            String numero = RepositorioOperacoesPedido.instance().salvarRascunhoParaPedido();

            // A null number leaves the draft in place and shows the error dialog, whose OK closes
            // the screen.
            if (numero == null) {
                showDialog(DIALOG_ERROGERARNUMERO);
                return;
            }

            // "NV" orders are stored with the no-sale status; any other type counts as a sale.
            String codigoSituacao = StatusPedidoEnum.VENDA_REALIZADA.getCodigo();
            if (TipoPedidoEnum.NAO_VENDA.getCodigo().equals(rascunhoPedido.getCodigoTipoPedido())) {
                codigoSituacao = StatusPedidoEnum.NAO_VENDEU.getCodigo();
            }

            // No route entry for the customer today means an unscheduled visit is inserted and the
            // order marked 0; otherwise the scheduled entry is updated and the order marked 1.
            if (RepositorioRoteiro.instance().consultarRoteiroCliente(new Date(), rascunhoPedido.getCodigoCliente()) == 0) {
                RepositorioRoteiro.instance().inserirRoteiroNaoProgramado(new Date(), rascunhoPedido.getCodigoCliente(), numero, rascunhoPedido.getValorTotalFormatado(), codigoSituacao, rascunhoPedido.getPesoFormatado());
                RepositorioPedido.instance().alterarTipoAgendamento(numero, 0); //Pedido fora de roteiro.
            } else {
                RepositorioRoteiro.instance().atualizarPedidoProgramado(new Date(), rascunhoPedido.getCodigoCliente(), numero, rascunhoPedido.getValorTotalFormatado(), codigoSituacao, rascunhoPedido.getPesoFormatado());
                RepositorioPedido.instance().alterarTipoAgendamento(numero, 1); //Pedido com roteiro.
            }

            // Adds this order's flex to the seller's accumulated flex when margin mode is off and
            // accumulation is enabled.
            if (!Parametros.Produto_CalcularMargem && Parametros.Pedido_AcumularFlex) {
                RepositorioVendedor.instance().atualizaFlexAcumulado(flex);
            }

            percentualDescontoRepetir = BigDecimal.ZERO;

            Toast.makeText(getApplicationContext(), "Pedido " + numero + " cadastrado com sucesso", Toast.LENGTH_LONG).show();

            finish();

        } else {
            if (verificarConsistenciaRascunho()) {
                showDialog(DIALOG_BASEINVALIDA);
            } else {
                showDialog(DIALOG_VERIFICACOES);
            }
        }
    }

    /**
     * Same checks and conversion as encerrarPedido, but coordinates are not updated and the
     * existing route entry is updated by order number.
     */
    public void alterarPedido() {
        atualizarRascunhoPedido();

        if (!verificarPendenciasPedido()) {
            cancelarServicos();
            String numero = RepositorioOperacoesPedido.instance().salvarRascunhoParaPedido();

            if (numero == null) {
                showDialog(DIALOG_ERROGERARNUMERO);
                return;
            }

            String codigoSituacao = StatusPedidoEnum.VENDA_REALIZADA.getCodigo();
            if (TipoPedidoEnum.NAO_VENDA.getCodigo().equals(rascunhoPedido.getCodigoTipoPedido())) {
                codigoSituacao = StatusPedidoEnum.NAO_VENDEU.getCodigo();
            }

            //Atualiza a situação, o valor e o peso do pedido no roteiro
            RepositorioRoteiro.instance().atualizarRoteiroPedido(numero, rascunhoPedido.getValorTotalFormatado(), codigoSituacao, rascunhoPedido.getPesoFormatado());

            // Swaps this order's old contribution for the new one, e.g. original −10 and now −4
            // give +10 then −4, a net +6.
            if (!Parametros.Produto_CalcularMargem && Parametros.Pedido_AcumularFlex) {
                //Aqui preciso retirar o FlexPedidoOriginal e adicionar o flex
                RepositorioVendedor.instance().atualizaFlexAcumulado(flexPedidoOriginal.negate());
                RepositorioVendedor.instance().atualizaFlexAcumulado(flex);
            }

            percentualDescontoRepetir = BigDecimal.ZERO;

            Toast.makeText(getApplicationContext(), "Pedido " + numero + " alterado com sucesso", Toast.LENGTH_LONG).show();

            finish();

        } else {
            if (verificarConsistenciaRascunho()) {
                showDialog(DIALOG_BASEINVALIDA);
            } else {
                showDialog(DIALOG_VERIFICACOES);
            }
        }
    }

    /**
     * Totals are recomputed before copying so the draft gets current values; the end time is
     * stamped, the draft persisted and, when enabled, the three inventory fields stored with the
     * coordinates.
     */
    private void atualizarRascunhoPedido() {
        atualizarInformacoes();
        atualizarObjetoRascunho();
        rascunhoPedido.setDataFim(new Date());
        RepositorioRascunhoPedido.instance().atualizarRascunhoPedido(rascunhoPedido);
        if (Parametros.Pedido_InformarPatrimonio) {
            RepositorioInventario.instance().armazenarInventario(rascunhoPedido.getNumero(), latitude, longitude, etInventario1.getText().toString(), etInventario2.getText().toString(), etInventario3.getText().toString());
        }
    }

    /**
     * Disables or hides every input for view-only mode; it runs in onCreate and again after the
     * background task, because that task enables some of the same buttons.
     */
    public void desabilitarCamposBotoes() {
        bNomeCliente.setEnabled(false);
        bEncerrar.setVisibility(View.INVISIBLE);
        bCancelar.setVisibility(View.INVISIBLE);
        ibIncluir.setVisibility(View.INVISIBLE);
        bDataSaida.setEnabled(false);
        etObservacao.setEnabled(false);
        bApagarObservacao.setVisibility(View.INVISIBLE);
        etObservacaoLogistica.setEnabled(false);
        bApagarObservacaoLogistica.setVisibility(View.INVISIBLE);
        sTipoPedido.setEnabled(false);
        sPrazoPedido.setEnabled(false);
        sPagamentoPedido.setEnabled(false);
        sTipoEntrega.setEnabled(false);
        sTabelaPreco.setEnabled(false);
        sJustificativa.setEnabled(false);
    }

    /**
     * Retorna true quando o pedido possui pendências que impedem o encerramento.
     */
    public boolean verificarPendenciasPedido() {
        boolean possuiPendencias = false;

        // A new list on each call, so the dialog shows only this run's issues; every check below
        // runs, and several issues can be listed at once.
        verificacoes = new ArrayList<String>();

        // A no-sale order must have no items and, outside promoter mode, a justification.
        if ("NV".equals(rascunhoPedido.getCodigoTipoPedido())) {
            if (totalItens.compareTo(BigDecimal.ZERO) > 0) {
                verificacoes.add("\n- Um pedido do tipo 'Não Venda' não pode ter itens cadastrados.");
                possuiPendencias = true;
            }
            if (!Parametros.Pedido_ModoPromotor && (rascunhoPedido.getJustificativa() == null || "".equals(rascunhoPedido.getJustificativa()))) {
                verificacoes.add("\n- O campo 'Justificativa Não Venda' está em branco.");
                possuiPendencias = true;
            }
        } else {
            // For a sale, an empty order or zero total is reported alone; otherwise the minimum
            // order value and the minimum per installment are checked, both against the total
            // before commercial discount.
            if (totalItens.compareTo(BigDecimal.ZERO) == 0) {
                verificacoes.add("\n- Pelo menos um item deve ser cadastrado.");
                possuiPendencias = true;
            } else if (totalPedido == null || totalPedido.compareTo(zero) == 0) {
                verificacoes.add("\n- O valor total do pedido não pode ser zero.");
                possuiPendencias = true;
            } else {
                BigDecimal minimoPedido = bigDecimal(RepositorioTipoPedido.instance().consultarValorMinimoTipoPedido(rascunhoPedido.getCodigoTipoPedido()));
                if (totalPedido.compareTo(minimoPedido) < 0) {
                    verificacoes.add("\n- O valor mínimo do pedido é de R$ " + Formatador.formataValor(minimoPedido.toString()));
                    possuiPendencias = true;
                }

                if (rascunhoPedido.getCodigoPrazo() != null) {
                    int numeroParcelas = RepositorioPrazo.instance().consultarTitulosPrazo(rascunhoPedido.getCodigoPrazo());
                    if (numeroParcelas > 1) {
                        minimoPedido = bigDecimal(RepositorioTipoPedido.instance().consultarValorMinimoParcelaTipoPedido(rascunhoPedido.getCodigoTipoPedido()));
                        // Installment example: total 300.00 over 4 installments gives 75.00,
                        // compared with the type's minimum per installment.
                        if (totalPedido.divide(new BigDecimal(numeroParcelas), Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).compareTo(minimoPedido) < 0) {
                            verificacoes.add("\n- O valor mínimo de cada parcela é de R$ " + Formatador.formataValor(minimoPedido.toString()));
                            possuiPendencias = true;
                        }
                    }
                }
            }
        }

        if (Parametros.Pedido_MinimoFotos > 0 && RepositorioImagem.instance().quantidadeImagensPedido() < Parametros.Pedido_MinimoFotos) {
            verificacoes.add("\n- O pedido deve ter " + Parametros.Pedido_MinimoFotos + " foto(s).");
            possuiPendencias = true;
        }

        // At least one of the three inventory fields must contain non-blank text.
        if (Parametros.Pedido_InformarPatrimonio && (etInventario1 == null || etInventario1.getText() == null || etInventario1.getText().toString().trim().length() == 0) && (etInventario2 == null || etInventario2.getText() == null || etInventario2.getText().toString().trim().length() == 0) && (etInventario3 == null || etInventario3.getText() == null || etInventario3.getText().toString().trim().length() == 0)) {
            verificacoes.add("\n- Informe pelo menos um patrimônio.");
            possuiPendencias = true;
        }

        if (!Parametros.Produto_CalcularMargem) {
            if (Parametros.Pedido_ConsiderarFlexAcumulado) { // Comparar FlexAcumulado + flex com FlexMaximoPedido
                // This check fires only when this order's flex is negative. The seller's
                // accumulated flex plus this order's flex, taken as a percentage of the total, is
                // compared with the negated maximum.
                if (totalPedido.compareTo(zero) != 0 && flexAcumulado.add(flex).multiply(cem).divide(totalPedido, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).compareTo(flexMaximo.negate()) < 0 && BigDecimal.ZERO.compareTo(flex) > 0) {
                    // Example: maximum 5, accumulated 10, flex −30, total 200 give (10 − 30) × 100
                    // / 200 = −10 < −5, so the issue is raised with a limit of 5 + 1000 / 200 =
                    // 10.00%.
                    BigDecimal flexMaximoPermitido = flexMaximo.add(cem.multiply(flexAcumulado).divide(totalPedido, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));
                    verificacoes.add("\n- A negociação não pode ser maior do que " + flexMaximoPermitido + "% para este cliente.");
                    possuiPendencias = true;
                }
            } else { // FlexAcumulado desabilitado: verificar se a negociação do pedido não ultrapassou o máximo
                // Example: a percentage of −7 with a maximum of 5 gives 7 > 5, so the issue is
                // raised.
                if (flexPercentual.negate().compareTo(flexMaximo) > 0) {
                    verificacoes.add("\n- A negociação não pode ser maior do que " + flexMaximo + "% para este cliente.");
                    possuiPendencias = true;
                }
            }
        }

        // The date is compared with today's midnight, so today is accepted and yesterday is not;
        // Sundays are also refused.
        if (rascunhoPedido.getDataSaida() != null && Parametros.Pedido_PrazoDataSaida >= 0) {
            Calendar dataAtual = Calendar.getInstance();
            dataAtual.set(Calendar.HOUR_OF_DAY, 0);
            dataAtual.set(Calendar.MINUTE, 0);
            dataAtual.set(Calendar.SECOND, 0);
            dataAtual.set(Calendar.MILLISECOND, 0);

            if (rascunhoPedido.getDataSaida().before(dataAtual.getTime())) {
                verificacoes.add("\n- A data de saída não pode ser anterior a data atual.");
                possuiPendencias = true;
            }

            Calendar c = new GregorianCalendar();
            c.setTime(rascunhoPedido.getDataSaida());
            if (Calendar.SUNDAY == c.get(Calendar.DAY_OF_WEEK)) {
                verificacoes.add("\n- A data de saída não pode ser um domingo.");
                possuiPendencias = true;
            }
        }

        // Null codes mean no option was available or chosen for that field.
        if (rascunhoPedido.getCodigoPrazo() == null) {
            verificacoes.add("\n- Selecione um prazo válido.");
            possuiPendencias = true;
        }

        if (rascunhoPedido.getCodigoFormaPagamento() == null) {
            verificacoes.add("\n- Selecione uma forma de pagamento válida.");
            possuiPendencias = true;
        }

        if (rascunhoPedido.getCodigoTipoEntrega() == null) {
            verificacoes.add("\n- Selecione um tipo de entrega válido.");
            possuiPendencias = true;
        }

        // The flag comes from the average cost score computed in atualizarInformacoes.
        if (permiteCalcularPrecoCusto && bloquearPedidoPrecoCusto) {
            verificacoes.add("\n- Score não permite encerrar pedido.");
            possuiPendencias = true;
        }

        // Restrictions from the repository are added as given; if that call throws, the fallback
        // requires the draft's combination of type, payment, term and delivery to exist whenever
        // combination rows are defined.
        try {
            List<String> restricoes = RepositorioRestricaoPedido.instance().consultarRestricoesPedido(getApplicationContext());

            if (restricoes != null) {
                for (String restricao : restricoes) {
                    verificacoes.add(restricao);
                    possuiPendencias = true;
                }
            }
        } catch (Throwable e) {
            Cursor cRestricao = RepositorioRestricaoPedido.instance().consultarCombinacoes();
            if (cRestricao != null && cRestricao.getCount() > 0) {
                Cursor cCombinacao = RepositorioRestricaoPedido.instance().consultarCombinacao(rascunhoPedido);
                if (cCombinacao == null || cCombinacao.getCount() <= 0) {
                    verificacoes.add("\n- A combinação das opções de TipoPedido, TipoPagamento, Prazo e TipoEntrega não é válida.");
                    possuiPendencias = true;
                }
                if (cCombinacao != null) {
                    cCombinacao.close();
                }
            }
            if (cRestricao != null) {
                cRestricao.close();
            }
        }

        return possuiPendencias;
    }

    /**
     * Returns true when the stored draft number is null or shorter than 8 characters; callers then
     * show the invalid-base dialog.
     */
    private boolean verificarConsistenciaRascunho() {
        boolean ok = false;
        String numeroAtual = RepositorioRascunhoPedido.instance().retornarNumeroPedido();
        if (numeroAtual == null || numeroAtual.length() < 8) {
            ok = true;
        }
        return ok;
    }

    /**
     * GpsService receives this activity through its static setter before starting, and reports
     * back through fimServico.
     */
    private void iniciarServico() {
        GpsService.setTabActivity(this);
        startService(new Intent(this, GpsService.class));
    }

    /**
     * Stopping is also called by onDestroy and before saving an order.
     */
    private void cancelarServicos() {
        stopService(new Intent(this, GpsService.class));

    }

    /**
     * Dispatches service results by the service id: one id stops GPS and stores the first result's
     * coordinates, another only stops GPS, and id 1 marks the contact as synchronised when the
     * first result is "OK".
     */
    @Override
    public void fimServico(long servicoID, Object... resultado) {
        if (servicoID == 118732) {
            stopService(new Intent(this, GpsService.class));

            if (resultado != null && resultado.length > 0)
                {
                // Coordinates are kept as decimal strings of the Location values.
                latitude=""+((Location)resultado[0]).getLatitude();
                longitude=""+((Location)resultado[0]).getLongitude();
            }
        }else if(servicoID==-128371){
            stopService(new Intent(this, GpsService.class));
        }else if(servicoID==1){
            //Atualização do cliente realizada, alterar o campo referente a sincronização no banco de dados.
            if("OK".equals((String)resultado[0])){
                RepositorioCliente.instance().contatoClienteSincronizado(rascunhoPedido.getCodigoCliente());
            }
        }
    }

    /**
     * Converts through a string and truncates to the operation scale.
     */
    private static BigDecimal bigDecimal(int value) {
        return new BigDecimal(value + "").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
    }

    /**
     * Null becomes zero; non-numeric text throws NumberFormatException; "12.345" at scale 2
     * becomes 12.34.
     */
    private static BigDecimal bigDecimal(String value) {
        return new BigDecimal(value == null ? "0" : value).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
    }

    /**
     * Background load of spinner data and temporary customer tables, followed by binding and
     * enabling on the main thread.
     */
    private class PreencherTabelasTemporarias extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Promoter mode skips the temporary tables and option lists.
            if (!Parametros.Pedido_ModoPromotor) {
                RepositorioProduto.instance().criarTabelaHistoricoProdutos(rascunhoPedido.getCodigoCliente());
                RepositorioDesconto.instance().transferirDadosTabelaTemporaria(rascunhoPedido.getCodigoCliente());

                preencherTipoPedido();
                preencherPrazoPedido();
                preencherFormaPagamento();
                preencherTipoEntrega();
                preencherJustificativaNaoVenda();
            }

            return null;
        }

        /**
         * Runs on the main thread after doInBackground, so touching the views here is allowed.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!Parametros.Pedido_ModoPromotor) {
                carregarTipoPedido();
                carregarPrazoPedido();
                carregarFormaPagamento();
                carregarTipoEntrega();
                carregarJustificativaNaoVenda();
            }

            // Tabs and buttons are enabled in promoter mode too; view-only mode disables the
            // inputs again just below.
            mTabHost.getTabWidget().getChildTabViewAt(3).setEnabled(true);
            mTabHost.getTabWidget().getChildTabViewAt(1).setEnabled(true);
            bDetalhesCliente.setEnabled(true);
            bCobranca.setEnabled(true);
            bEncerrar.setEnabled(true);
            bNomeCliente.setEnabled(true);
            ImageButton ibProximo_abaCliente = (ImageButton) findViewById(R.id.ibProxima_abacliente_pedido);
            ibProximo_abaCliente.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mTabHost.setCurrentTab(1);
                }
            });

            ImageButton ibAnterior_abaObservacao = (ImageButton) findViewById(R.id.ibAnterior_abaobservacao_pedido);
            ibAnterior_abaObservacao.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mTabHost.setCurrentTab(1);
                }
            });

            if (Constantes.situacaoRascunho == SituacaoRascunhoEnum.EXIBIR_PEDIDO) {
                desabilitarCamposBotoes();
            }

            // Warns when the device clock is earlier than the last order's date.
            realizarVerificacoesPedido();

            // The billing button turns red when RepositorioCobranca reports overdue billing for
            // the customer, blue otherwise.
            if(RepositorioCobranca.instance().existeCobrancaVencida(2, rascunhoPedido.getCodigoCliente())){
                bCobranca.setTextColor(Color.RED);
            } else {
                bCobranca.setTextColor(Color.BLUE);
            }
        }
    }

    /**
     * The stored date is parsed as "yyyy-MM-dd HH:mm:ss"; a current time before it opens the date
     * warning.
     */
    public void realizarVerificacoesPedido() {
        String data = RepositorioPedido.instance().consultarDataUltimoPedido();
        if (data != null && !"".equals(data)) {

            dataUltimoPedido = DataUtil.transformaDate(data, "yyyy-MM-dd HH:mm:ss");
            if ((new Date()).before(dataUltimoPedido)) {
                showDialog(DIALOG_DATAINVALIDA);
            }
        }
    }

    /**
     * Fills the contact dialog from the stored contact, name, mobile and email; the cancel button
     * is hidden, so it closes only through a valid confirmation.
     */
    private Dialog apresentaDialogAtualizar(Dialog dialogAtualizar) {

        dialogAtualizar.setTitle("Atualize os dados do contato");
        dialogAtualizar.setContentView(R.layout.atualizarcliente);
        dialogAtualizar.setCancelable(false);

        final TextView tvMensagem = (TextView) dialogAtualizar.findViewById(R.id.tvMensagem_atualizarcliente);
        final EditText etContato = (EditText) dialogAtualizar.findViewById(R.id.etContato_atualizarcliente);
        final EditText etCelular = (EditText) dialogAtualizar.findViewById(R.id.etCelular_atualizarcliente);
        final EditText etEmail = (EditText) dialogAtualizar.findViewById(R.id.etEmail_atualizarcliente);
        Button bConfirmar = (Button) dialogAtualizar.findViewById(R.id.bConfirmar_atualizarcliente);
        Button bCancelar = (Button) dialogAtualizar.findViewById(R.id.bCancelar_atualizarcliente);
        bCancelar.setVisibility(View.INVISIBLE);

        Cursor c = RepositorioCliente.instance().retornarContatoCliente(rascunhoPedido.getCodigoCliente());
        if (c != null) {
            if (c.moveToFirst()) {
                etContato.setText(c.getString(0));
                etCelular.setText(c.getString(1));
                etEmail.setText(c.getString(2));
            }
            c.close();
        }

        bConfirmar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String contato = etContato.getText().toString();
                String celular = etCelular.getText().toString();
                String email = etEmail.getText().toString();

                // All three fields must be non-blank and the email must pass isValidEmailAddress;
                // otherwise the message explains why and the dialog stays open.
                if (contato == null || celular == null || email == null || contato.trim().equals("") || celular.trim().equals("") || email.trim().equals(""))
                    tvMensagem.setText("Todos os dados são obrigatórios");
                else if (!isValidEmailAddress(email)) {
                    tvMensagem.setText("Informe um email válido");
                } else {
                    // Saves with a UUID built by Util.retornaUUID from Util.complementarComZero
                    // applied to the customer code with 8.
                    RepositorioCliente.instance().atualizarContatoCliente(rascunhoPedido.getCodigoCliente(), contato, celular, email, Util.retornaUUID(Util.complementarComZero(rascunhoPedido.getCodigoCliente(), 8)));
                    dialogAtualizar.dismiss();
                }
            }
        });

        bCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogAtualizar.dismiss();
            }
        });
        return dialogAtualizar;
    }

    public boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(ePattern);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }
}
