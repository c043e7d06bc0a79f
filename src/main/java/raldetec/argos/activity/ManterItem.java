/*
 * Android screen that adds a product to the draft order, or edits or deletes an item already in
 * it. It loads the item either from the draft-items table (edit mode) or from launch parameters
 * (new item), lets the seller change quantity and unit price, and writes the result back to the
 * draft. Quantity changes pass through alterarQuantidade. Price and discount changes pass through
 * aumentarPreco, diminuirPreco, alterarTabela or aumentaDesconto, which clamp against stock,
 * mandatory multiples and the Descontos policy and lead into recalcularValores to refresh totals
 * and labels. Descontos must be filled for the current client and product before any change, and
 * the quantity, price, discount, sale and calculator buttons call validarPreco first.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mob10.android.framework.util.DeviceUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.ProdutoSimpleAdapter;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioDesconto;
import raldetec.argos.bd.RepositorioPrazo;
import raldetec.argos.bd.RepositorioPrecoCusto;
import raldetec.argos.bd.RepositorioPrecoUltimoPedido;
import raldetec.argos.bd.RepositorioProduto;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.bd.RepositorioRascunhoPedidoItens;
import raldetec.argos.entity.ItemPedido;
import raldetec.argos.entity.PrecoCusto;
import raldetec.argos.entity.RascunhoPedidoItem;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Descontos;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;
import raldetec.argos.view.NumberPicker;

/*
        *
        * Tela que gerencia o item a ser vendido
        *
 */
public class ManterItem extends ArgosActivity {

    /**
     * Draft order number read in onCreate. bVender refuses to save when it is null or shorter than
     * 8 characters, and the order-wide total queries use it to sum the other items.
     */
    private String numeroPedido = "";
    private String ufVenda = "";
    /**
     * Product key used by every repository query. It is filled from the product lookup cursor, so
     * it stays empty when that lookup finds no row.
     */
    private String codigoProduto = "";
    private String codigoCliente = "";
    private String codigoApresentacao = "";
    private String descricaoProduto = "";
    /**
     * EAN codes are shown only when non-blank, and either one makes the EAN summary row visible.
     */
    private String ean13 = "";
    private String ean14 = "";
    /**
     * Price table number of the item. In restricted-table mode it is the key into hashTabelaPreco,
     * and alterarTabela moves it within 1 to 6.
     */
    private int tabela;
    /**
     * Per-button width set by criarBotoesQuantidade: screen width divided by the button count of
     * the last configured row. onCreate multiplies it to size other buttons, so it stays 0 when no
     * quantity rows are configured.
     */
    private int larguraBotaoQuantidadeFixa = 0;
    /**
     * Draft item row id, set only in edit mode. It is the key for update and delete, and it is
     * passed to the order-wide sums so this row is left out of them.
     */
    private int idItem;
    /**
     * Weight stored with the saved draft item. Stock caps quantities only when
     * Parametros.Pedido_BloquearVendaEstoqueZerado is on.
     */
    private BigDecimal peso = bigDecimal("0");
    private BigDecimal estoque = bigDecimal("0");
    /**
     * Zero disables the mandatory-multiple rule. A positive value forces quantities onto its
     * multiples in alterarQuantidade, the pickers, the volume keys and the generated quantity
     * buttons, and bVender rejects any other quantity.
     */
    private BigDecimal multiploObrigatorio = bigDecimal("0");
    /**
     * Current quantity. Only alterarQuantidade changes it after load, and that method keeps it
     * non-negative.
     */
    private BigDecimal quantidade = bigDecimal("0");
    /**
     * Step for the plus and minus quantity buttons. It starts at 1 and, in fractional mode, cycles
     * 1, 0.01, 0.1.
     */
    private BigDecimal fatorQuantidade = BigDecimal.ONE.abs(mcQtd);
    /**
     * Set by apresentaPrecoCusto when the current cost score row is blocked. While true, bVender
     * shows the score dialog instead of saving.
     */
    private boolean scoreAbaixoPermitido = false;
    /**
     * Charged unit price. Discount percentages are measured against precoTabela: table 10.00 and
     * price 9.00 is a 10% discount.
     */
    private BigDecimal preco = bigDecimal("0");
    private BigDecimal precoCusto = bigDecimal("0");
    /**
     * Order-wide cost aggregate for this product. apresentaPrecoCusto reads its quantidade and
     * desconto fields to score the whole order. It is only loaded when cost scoring is on.
     */
    private ItemPedido precoCustoPedido = null;
    /**
     * Reference price used by the margin display. Its label is hidden when it is zero.
     */
    private BigDecimal precoReferencia = bigDecimal("0");
    private BigDecimal precoTabela = bigDecimal("0");
    /**
     * Tax rates in percent, applied to the item total in apresentarImpostos.
     */
    private BigDecimal aliquotaST = bigDecimal("0");
    private BigDecimal aliquotaIPI = bigDecimal("0");
    /**
     * Step for the plus and minus price buttons. It cycles 0.01, 0.1, 1 in free-price mode.
     */
    private BigDecimal escala = bigDecimal("0.01");
    /**
     * Item total from Util.calcularTotal. totalImpostos is the same total with both tax rates
     * added.
     */
    private BigDecimal total = bigDecimal("0");
    private BigDecimal totalImpostos = bigDecimal("0");
    private BigDecimal desconto = bigDecimal("0");
    /**
     * Quantity-tier discount last applied in unified mode. alterarQuantidade overwrites desconto
     * only when the tier for the new quantity differs from this value, so a discount the seller
     * chose survives quantity changes within the same tier.
     */
    private BigDecimal ultimoDescontoPorQuantidade = bigDecimal("0");

    private boolean alteracaoItem = false;
    private TextView tvItem;
    private TextView tvPreco;
    private EditText etPreco;
    private TextView tvPrecoST;
    private TextView tvPrecoIPI;
    private TextView tvPrecoImpostos;
    private TextView tvTotal;
    private TextView tvTotalImpostos;
    private TextView tvTotalGeral;
    private TextView tvFlexGeral;
    private TextView tvTotalGeralImpostos;
    private TextView tvMultiploObrigatorio;
    private TextView tvEAN13;
    private TextView tvEAN14;
    private TextView tvPrecoReferencia;
    private TextView tvEstoque;
    private TextView tvMargem;
    private TextView tvPrecoCusto;
    private TextView tvPrecoCustoPedido;
    private TextView tvLabelPreco;

    private Button bQuantidade;
    private Button bRepetirPreco;
    private Button bMaisQuantidade;
    private Button bMenosQuantidade;
    private Button bFatorQuantidade;
    private Button bDesconto;
    private Button bEscalaPreco;
    private Button bMaisPreco;
    private Button bMenosPreco;
    private Button bVender;
    private Button bCancelar;
    private Button bCalculadora;
    private Button bExcluir;
    private Button bValidarPreco;
    /**
     * Menu item ids. onPrepareOptionsMenu reaches the repeat item by position 1, so the add order
     * in onCreateOptionsMenu must stay as is.
     */
    private static final int MENU_CALCULADORA = 0;
    private static final int MENU_REPETIR_PRECO = 1;

    // Controla Dialogs
    private static final int DIALOG_CONFIRMACAO_EXCLUSAO = 1;
    private static final int DIALOG_QUANTIDADE = 2;
    private static final int DIALOG_DESCONTO = 3;
    private static final int DIALOG_HISTORICO_INVALIDO = 4;
    private static final int DIALOG_REPETIR_PROXIMOS = 5;
    private static final int DIALOG_ESCOLHA_CALCULADORA = 6;
    private static final int DIALOG_BASEINVALIDA = 7;
    private static final int DIALOG_ERRO_PRECO = 8;
    private static final int DIALOG_ERRO_VALORES_MULTIPLOS = 9;
    private static final int DIALOG_SCORE_ABAIXO = 10;

    /**
     * Precision here is Util.casasDecimaisOperacao() significant digits, not decimal places,
     * truncating toward zero. It is used for the initial step and for the multiple-based button
     * labels.
     */
    private static final MathContext mcQtd = new MathContext(Util.casasDecimaisOperacao(), RoundingMode.DOWN);
    /**
     * Hundred, used in every percentage conversion.
     */
    private static final BigDecimal cem = bigDecimal("100");

    /**
     * Static, so shared by every instance. recalcularValores raises it around its own etPreco
     * write so the TextWatcher does not treat that write as a typed edit. onResume clears it.
     */
    private static boolean liberarValorAlteracao = false;

    /**
     * Which group of controls the hardware volume keys act on. controleVolume sets it and bolds
     * that group.
     */
    private enum ControleVolume {QUANTIDADE, PRECO}

    private ControleVolume volume = null;

    /**
     * Maps table number to price for this product, apresentação and UF. It is loaded in
     * restricted-table mode, or lazily by alterarTabela.
     */
    private HashMap<Integer, BigDecimal> hashTabelaPreco;

    /**
     * Builds the screen in a fixed order: read parameters, load the item, attach listeners, size
     * and hide controls per Parametros, fill Descontos, then compute first values.
     * criarBotoesQuantidade must run before any setWidth that uses larguraBotaoQuantidadeFixa.
     * View swaps for alternative layouts must happen before listeners are attached and before
     * recalcularValores writes to those fields.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.manteritem);

        // Pega a UF de Venda.
        ufVenda = getParametroString("UF_PRODUTOS");

        // Pega a situacao da activity
        alteracaoItem = getParametroBoolean("ALTERACAO_ITEM");
        codigoCliente = getParametroString("CODIGO_CLIENTE");

        tvItem = (TextView) findViewById(R.id.tvItem_manteritem);
        bQuantidade = (Button) findViewById(R.id.bQuantidade_manteritem);
        bFatorQuantidade = (Button) findViewById(R.id.bFatorQuantidade_manteritem);
        bMaisQuantidade = (Button) findViewById(R.id.bMaisQuantidade_manteritem);
        bMenosQuantidade = (Button) findViewById(R.id.bMenosQuantidade_manteritem);
        etPreco = (EditText) findViewById(R.id.etPreco_manteritem);
        tvPreco = (TextView) findViewById(R.id.tvPreco_manteritem);
        tvPrecoST = (TextView) findViewById(R.id.tvPrecoST_manteritem);
        tvPrecoIPI = (TextView) findViewById(R.id.tvPrecoIPI_manteritem);
        tvPrecoImpostos = (TextView) findViewById(R.id.tvPrecoImpostos_manteritem);
        tvPrecoReferencia = (TextView) findViewById(R.id.tvPrecoReferencia_manteritem);
        bMaisPreco = (Button) findViewById(R.id.bMaisPreco_manteritem);
        bMenosPreco = (Button) findViewById(R.id.bMenosPreco_manteritem);
        tvLabelPreco = (TextView) findViewById(R.id.tvLabelPreco_manteritem);
        bEscalaPreco = (Button) findViewById(R.id.bEscalaPreco_manteritem);
        tvTotal = (TextView) findViewById(R.id.tvTotal_manteritem);
        tvTotalImpostos = (TextView) findViewById(R.id.tvTotalImpostos_manteritem);
        tvTotalGeral = (TextView) findViewById(R.id.tvTotalGeral_manteritem);
        tvFlexGeral = (TextView) findViewById(R.id.tvFlexGeral_manteritem);
        tvTotalGeralImpostos = (TextView) findViewById(R.id.tvTotalGeralImpostos_manteritem);
        tvMultiploObrigatorio = (TextView) findViewById(R.id.tvQtdMultipla_manteritem);
        tvEAN13 = (TextView) findViewById(R.id.tvEAN13_manteritem);
        tvEAN14 = (TextView) findViewById(R.id.tvEAN14_manteritem);
        bDesconto = (Button) findViewById(R.id.bDesconto_manteritem);
        tvEstoque = (TextView) findViewById(R.id.tvEstoque_manteritem);
        bVender = (Button) findViewById(R.id.bVender_manteritem);
        bCancelar = (Button) findViewById(R.id.bCancelar_manteritem);
        bValidarPreco = (Button) findViewById(R.id.bValidarPreco_manteritem);
        bRepetirPreco = (Button) findViewById(R.id.bRepetirPreco_manteritem);
        bCalculadora = (Button) findViewById(R.id.bCalculadora_manteritem);
        bExcluir = (Button) findViewById(R.id.bExcluir_manteritem);
        tvMargem = (TextView) findViewById(R.id.tvMargem_manteritem);
        tvPrecoCusto = (TextView) findViewById(R.id.tvPrecoCusto_manteritem);
        tvPrecoCustoPedido = (TextView) findViewById(R.id.tvPrecoCustoPedido_manteritem);

        // The second watcher below compares the typed value with the applied price, to decide
        // whether the validate button is shown.
        etPreco.addTextChangedListener(retornarTextWatcherValor(etPreco));

        etPreco.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only digits are kept and the result is divided by 100, so the field is read as
                // cents: 12,34 becomes 1234 and then 12.34, and 1.234,56 becomes 1234.56.
                BigDecimal precoNovo = ManterItem.bigDecimal(etPreco.getText().toString().replace(",", "").replace(".", "")).
                                            divide(BigDecimal.TEN, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).
                                            divide(BigDecimal.TEN, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
                // A value that differs from preco shows bValidarPreco, unless recalcularValores
                // itself wrote the text.
                if (precoNovo.compareTo(preco) != 0) {
                    if (!liberarValorAlteracao)
                        bValidarPreco.setVisibility(Button.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable e) {

            }
        });

        // Losing focus applies the typed price the same way the validate button does.
        etPreco.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validarPreco();
                }
            }
        });

        bValidarPreco.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                validarPreco();
            }
        });

        // Read before any save or total query, since both need the draft order number.
        numeroPedido = RepositorioRascunhoPedido.instance().retornarNumeroPedido();

        // Edit mode reads the stored item by id. Item cursor columns: 2 product code, 3
        // apresentação, 4 quantity, 5 price, 6 discount, 7 table price, 8 reference price, 9 table
        // number.
        if (alteracaoItem == true) {
            idItem = getParametroInt("POSICAO_ITEM");

            Cursor cursorItem = RepositorioRascunhoPedidoItens.instance().consultarRascunhoPedidoItemPorId(idItem);
            if (cursorItem.moveToFirst() == true) {

                quantidade = bigDecimal(cursorItem.getString(4));
                codigoApresentacao = cursorItem.getString(3);
                preco = bigDecimal(cursorItem.getString(5));
                desconto = bigDecimal(cursorItem.getString(6));
                precoTabela = bigDecimal(cursorItem.getString(7));
                precoReferencia = bigDecimal(cursorItem.getString(8));
                tabela = cursorItem.getInt(9);

                // Product-table cursor columns used here: 0 code, 1 description, 2 stock, 3 unit,
                // 4 mandatory multiple, 5 weight, 6 ST rate, 7 IPI rate. The lookup is filtered by
                // the sale UF.
                Cursor cursorProdutoTabela = RepositorioProduto.instance().retornarProdutoListaTabelaSimples(cursorItem.getString(2), codigoApresentacao, ufVenda);

                if (cursorProdutoTabela.moveToFirst() == true) {
                    codigoProduto = cursorProdutoTabela.getString(0);
                    descricaoProduto = cursorProdutoTabela.getString(1) + " - " + cursorProdutoTabela.getString(3);

                    // Parâmetro que define o estoque do produto
                    estoque = bigDecimal(cursorProdutoTabela.getString(2));
                    // bigDecimal throws NumberFormatException for non-numeric text and returns
                    // null for blank text. Both cases fall back to zero, which means no multiple
                    // rule.
                    try {
                        // Parâmetro que define o múltiplo obrigatório do produto
                        multiploObrigatorio = bigDecimal(cursorProdutoTabela.getString(4));
                    } catch (Exception e) {
                        multiploObrigatorio = BigDecimal.ZERO.abs();
                    }
                    if (multiploObrigatorio == null) {
                        multiploObrigatorio = BigDecimal.ZERO.abs();
                    }
                    peso = bigDecimal(cursorProdutoTabela.getString(5));
                    aliquotaST = bigDecimal(cursorProdutoTabela.getString(6));
                    aliquotaIPI = bigDecimal(cursorProdutoTabela.getString(7));
                }

                cursorProdutoTabela.close();

                // EAN codes come from columns 4 and 5 of the simple product cursor.
                Cursor cursorProdutoSimples = RepositorioProduto.instance().retornarProdutoSimples(codigoProduto);
                if (cursorProdutoSimples.moveToFirst()) {
                    ean13 = cursorProdutoSimples.getString(4);
                    ean14 = cursorProdutoSimples.getString(5);
                }
                cursorProdutoSimples.close();
            }

            cursorItem.close();
        } else {
            // New-item mode: quantity and table price arrive as strings from the launching screen,
            // and a blank value counts as zero.
            String strQuantidade = getParametroString("QUANTIDADE");
            if ((strQuantidade != null) && (strQuantidade.length() > 0))
                quantidade = bigDecimal(strQuantidade);
            else
                quantidade = bigDecimal("0");

            String strPreco = getParametroString("PRECO");
            if ((strPreco != null) && (strPreco.length() > 0))
                precoTabela = bigDecimal(strPreco);
            else
                precoTabela = bigDecimal("0");

            // The charged price starts equal to the table price, so the initial price-implied
            // discount is zero.
            preco = precoTabela.abs();

            // Default table number. In restricted-table mode it is replaced when the product has
            // no price in that table.
            tabela = getParametroInt("TABELA_DEFAULT");

            String strPrecoReferencia = getParametroString("PRECO_REFERENCIA");
            // Strings longer than six characters first go through Util.separarCasasDecimais. Any
            // comma then becomes a decimal point before parsing.
            if ((strPrecoReferencia != null) && (strPrecoReferencia.length() > 0)) {
                if (strPrecoReferencia.length() > 6) {
                    strPrecoReferencia = Util.separarCasasDecimais(strPrecoReferencia);
                }
                precoReferencia = bigDecimal(strPrecoReferencia.replace(",", "."));
            } else {
                precoReferencia = bigDecimal("0");
            }

            codigoApresentacao = getParametroString("CODIGO_APRESENTACAO");

            // Parâmetro que define o estoque do produto
            estoque = bigDecimal(getParametroString("ESTOQUE"));
            try {
                // Parâmetro que define o múltiplo obrigatório do produto
                multiploObrigatorio = bigDecimal(getParametroString("MULTIPLO_OBRIGATORIO"));
            } catch (Exception e) {
                multiploObrigatorio = BigDecimal.ZERO.abs();
            }
            if (multiploObrigatorio == null) {
                multiploObrigatorio = BigDecimal.ZERO.abs();
            }

            // Simple product cursor columns: 0 code, 1 description, 3 weight, 4 EAN13, 5 EAN14.
            // The unit appended to the description comes from the UNIDADE parameter.
            Cursor cursorProdutoSimples = RepositorioProduto.instance().retornarProdutoSimples(getParametroString("CODIGO_PRODUTO"));

            if (cursorProdutoSimples.moveToFirst()) {
                codigoProduto = cursorProdutoSimples.getString(0);
                descricaoProduto = cursorProdutoSimples.getString(1) + " - " + getParametroString("UNIDADE");
                peso = bigDecimal(cursorProdutoSimples.getString(3));
                ean13 = cursorProdutoSimples.getString(4);
                ean14 = cursorProdutoSimples.getString(5);
            }

            cursorProdutoSimples.close();

            // Only the tax rates are read from the product table here, since the other values came
            // from parameters.
            Cursor cursorProdutoTabela = RepositorioProduto.instance().retornarProdutoListaTabelaSimples(codigoProduto, codigoApresentacao, this.ufVenda);

            if (cursorProdutoTabela.moveToFirst() == true) {
                aliquotaST = bigDecimal(cursorProdutoTabela.getString(6));
                aliquotaIPI = bigDecimal(cursorProdutoTabela.getString(7));
            }

            cursorProdutoTabela.close();

        }
        // Cost data is loaded only when Pedido.permiteCalcularPrecoCusto is set. Otherwise both
        // score labels collapse to zero height.
        if (Pedido.permiteCalcularPrecoCusto) {
            precoCusto = RepositorioPrecoCusto.instance().precoCustoProduto(codigoProduto);
            precoCustoPedido = RepositorioPrecoCusto.instance().precoCustoPedido(codigoProduto);
        } else {
            tvPrecoCusto.setHeight(0);
            tvPrecoCusto.setVisibility(TextView.INVISIBLE);
            tvPrecoCustoPedido.setHeight(0);
            tvPrecoCustoPedido.setVisibility(TextView.INVISIBLE);
        }

        // The multiple hint is shown only for a positive multiple.
        if (multiploObrigatorio.compareTo(BigDecimal.ZERO) > 0) {
            tvMultiploObrigatorio.setText("* Múltiplo obrigatório: " + multiploObrigatorio);
        }

        // Saving checks in order: the typed price is applied, the price is non-zero (otherwise
        // DIALOG_ERRO_PRECO), the quantity is a multiple of multiploObrigatorio, and the cost
        // score is not blocked. Only then is the draft row written.
        bVender.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (validarPreco() == false)
                    return;
                if ((preco != null) && (preco.compareTo(BigDecimal.ZERO) != 0)) {
                    if ((multiploObrigatorio.compareTo(BigDecimal.ZERO) > 0) && (ManterItem.mod(quantidade, multiploObrigatorio) != 0))
                        showDialog(DIALOG_ERRO_VALORES_MULTIPLOS);
                    else if (scoreAbaixoPermitido) {
                        showDialog(DIALOG_SCORE_ABAIXO);
                    } else {
                        // The button is disabled and hidden before the write, so a further tap
                        // cannot submit the same item again before finish takes effect.
                        bVender.setEnabled(false);
                        bVender.setVisibility(Button.INVISIBLE);

                        // Coloca dados no PedidoRascunhoItem
                        RascunhoPedidoItem rascunhoPedidoItem = new RascunhoPedidoItem();

                        // A missing order number, or one shorter than 8 characters, is treated as
                        // an invalid database, and nothing is saved.
                        if ((numeroPedido != null) && (numeroPedido.length() >= 8)) {

                            rascunhoPedidoItem.setNumeroPedido(numeroPedido);
                            rascunhoPedidoItem.setCodigoProduto(codigoProduto);
                            rascunhoPedidoItem.setApresentacao(codigoApresentacao);
                            rascunhoPedidoItem.setPeso(peso);
                            rascunhoPedidoItem.setQuantidade(quantidade);
                            rascunhoPedidoItem.setPreco(preco);
                            rascunhoPedidoItem.setPrecoTabela(precoTabela);
                            rascunhoPedidoItem.setPrecoReferencia(precoReferencia);
                            rascunhoPedidoItem.setDesconto(desconto);
                            rascunhoPedidoItem.setUUID(Util.retornaUUID(numeroPedido));
                            // descontoAdicional stays null unless the discount exceeds its
                            // ceiling. In unified mode the ceiling is the larger of the quantity
                            // discount and the seller maximum: desconto 12, tier 5 and seller 10
                            // give an additional 2. In separate mode the price-implied discount is
                            // checked against the seller maximum, and the additional is that
                            // implied discount minus desconto.
                            BigDecimal descontoAdicional = null;
                            if (Parametros.Pedido_UnificarDesconto) {
                                BigDecimal descontoMaximo = Descontos.maiorDesconto(quantidade);
                                if (Descontos.getDescontoMaximoVendedor().compareTo(descontoMaximo) > 0)
                                    descontoMaximo = Descontos.getDescontoMaximoVendedor();
                                if (desconto.compareTo(descontoMaximo) > 0)
                                    descontoAdicional = desconto.subtract(descontoMaximo);
                            } else {
                                BigDecimal descontoCalculado = Util.calcularDesconto(precoTabela, preco);
                                if (descontoCalculado.compareTo(Descontos.getDescontoMaximoVendedor()) > 0)
                                    descontoAdicional = descontoCalculado.subtract(desconto);
                            }
                            rascunhoPedidoItem.setDescontoAdicional(descontoAdicional);
                            rascunhoPedidoItem.setTabelaPreco(tabela);

                            // Edit updates the row by id. Both branches also store price, discount
                            // and quantity in RepositorioPrecoUltimoPedido under this client and
                            // product, which is where repetirPrecos reads them.
                            if (alteracaoItem == true) {

                                rascunhoPedidoItem.setId(idItem);
                                RepositorioRascunhoPedidoItens.instance().atualizarRascunhoPedidoItem(rascunhoPedidoItem);

                                RepositorioPrecoUltimoPedido.instance().cadastrarValores(codigoCliente, rascunhoPedidoItem.getCodigoProduto(),
                                        rascunhoPedidoItem.getPrecoFormatado(), rascunhoPedidoItem.getDescontoFormatado(), rascunhoPedidoItem.getQuantidade() + "");

                            } else {

                                // An insert failure is shown as a toast. The flow then continues:
                                // the product is marked as sold and the screen closes.
                                try {
                                    RepositorioRascunhoPedidoItens.instance().inserirRascunhoPedidoItem(rascunhoPedidoItem);
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(),
                                            "ATENÇÃO: O item não foi cadastrado por já existir o produto no pedido - " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                                // Marks the product and apresentação as sold in the product list
                                // adapter.
                                ProdutoSimpleAdapter.adicionaHashProdutosVendidos(codigoProduto, codigoApresentacao);

                                RepositorioPrecoUltimoPedido.instance().cadastrarValores(codigoCliente, rascunhoPedidoItem.getCodigoProduto(),
                                        rascunhoPedidoItem.getPrecoFormatado(), rascunhoPedidoItem.getDescontoFormatado(), rascunhoPedidoItem.getQuantidade() + "");

                            }

                            //Volta para a listagem de produtos
                            finish();

                        } else {
                            showDialog(DIALOG_BASEINVALIDA);
                        }
                    }
                } else {
                    showDialog(DIALOG_ERRO_PRECO);
                }
            }
        });

        //Se for uma alteração
        if (alteracaoItem == true) {

            // Edit mode offers delete behind a confirmation dialog. New items offer cancel
            // instead, which closes without saving.
            bCancelar.setVisibility(Button.INVISIBLE);
            bExcluir.setVisibility(Button.VISIBLE);

            bExcluir.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_CONFIRMACAO_EXCLUSAO);
                }
            });

        } else {

            bExcluir.setVisibility(Button.INVISIBLE);
            bCancelar.setVisibility(Button.VISIBLE);

            bCancelar.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    ManterItem.this.finish();
                }
            });

        }

        // Tries the launcher intent of one specific calculator package. If that package is absent,
        // the lookup yields null, the call throws, and abrirCalculadoraPadrao tries the generic
        // fallbacks.
        bCalculadora.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (validarPreco() == false)
                    return;
                try {
                    abrirCalculadoraActivityPrincipal("net.tecnotopia.SimpleCalculator");
                } catch (Throwable e) {
                    abrirCalculadoraPadrao();
                }
            }
        });

        // Toggles the static Constantes.repetirPrecos. When it is on, it is switched off. When it
        // is off, the last prices are repeated now and the user is asked whether to keep repeating
        // for the next items.
        bRepetirPreco.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (validarPreco() == false)
                    return;
                if (Constantes.repetirPrecos == true) {
                    Constantes.repetirPrecos = false;
                } else {
                    repetirPrecos();
                    showDialog(DIALOG_REPETIR_PROXIMOS);
                }
            }
        });

        // Must run before the width calls below, because it sets larguraBotaoQuantidadeFixa.
        criarBotoesQuantidade();

        // Discount and quantity buttons each take three button widths.
        bDesconto.setWidth(larguraBotaoQuantidadeFixa * 3);

        bDesconto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validarPreco() == false)
                    return;
                showDialog(DIALOG_DESCONTO);
            }
        });

        bQuantidade.setWidth(larguraBotaoQuantidadeFixa * 3);

        bQuantidade.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (validarPreco() == false)
                    return;
                controleVolume(ControleVolume.QUANTIDADE);
                showDialog(DIALOG_QUANTIDADE);
            }
        });

        // A long press only moves the volume keys to quantity. Returning false leaves the long
        // press unconsumed.
        bQuantidade.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                if (validarPreco() == false)
                    return false;
                controleVolume(ControleVolume.QUANTIDADE);
                return false;
            }
        });

        // Fractional mode shows the step button and sizes the quantity controls from the button
        // width: with width 100, plus and minus get 90 and the step button gets 120.
        if (Parametros.Pedido_PermitirQuantidadeFracionada == true) {

            bMaisQuantidade.setWidth(bigDecimal(larguraBotaoQuantidadeFixa).multiply(bigDecimal("0.9")).intValue());
            bMenosQuantidade.setWidth(bigDecimal(larguraBotaoQuantidadeFixa).multiply(bigDecimal("0.9")).intValue());
            bFatorQuantidade.setWidth(bigDecimal(larguraBotaoQuantidadeFixa).multiply(bigDecimal("1.2")).intValue());

            bFatorQuantidade.setText(Formatador.formataValor(fatorQuantidade.toString()));

            // Alterna o incremento da quantidade entre 0.01, 0.10 e 1.00
            bFatorQuantidade.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (validarPreco() == false)
                        return;
                    controleVolume(ControleVolume.QUANTIDADE);
                    // compareTo ignores scale, so the 0.1 produced by movePointRight still matches
                    // 0.10, and 1 matches 1.00.
                    if (fatorQuantidade.compareTo(ManterItem.bigDecimal("0.01")) == 0) {
                        fatorQuantidade = fatorQuantidade.movePointRight(1);
                    } else if (fatorQuantidade.compareTo(ManterItem.bigDecimal("0.10")) == 0) {
                        fatorQuantidade = fatorQuantidade.movePointRight(1);
                    } else if (fatorQuantidade.compareTo(ManterItem.bigDecimal("1.00")) == 0) {
                        fatorQuantidade = fatorQuantidade.movePointLeft(2);
                    }
                    bFatorQuantidade.setText(Formatador.formataValor(fatorQuantidade.toString()));
                }
            });
            bFatorQuantidade.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (validarPreco() == false)
                        return false;
                    controleVolume(ControleVolume.QUANTIDADE);
                    return false;
                }
            });

        } else {
            // Integer mode hides the step button and the first minus button, and rebinds
            // bMenosQuantidade to a second minus view at 1.5 widths. The rebinding happens before
            // the listener below is attached, so that listener lands on the visible button.
            bFatorQuantidade.setVisibility(Button.INVISIBLE);
            bMenosQuantidade.setVisibility(Button.INVISIBLE);
            bMenosQuantidade = (Button) findViewById(R.id.bMenosQuantidadeTemp_manteritem);
            bMenosQuantidade.setVisibility(Button.VISIBLE);
            bMenosQuantidade.setWidth(bigDecimal(larguraBotaoQuantidadeFixa).multiply(bigDecimal("1.5")).intValue());
            bMaisQuantidade.setWidth(bigDecimal(larguraBotaoQuantidadeFixa).multiply(bigDecimal("1.5")).intValue());
        }

        // Plus and minus add or subtract the step. alterarQuantidade then snaps the result to
        // multiples, stock and zero.
        bMaisQuantidade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validarPreco() == false)
                    return;
                alterarQuantidade(quantidade.add(fatorQuantidade));
                controleVolume(ControleVolume.QUANTIDADE);
            }
        });

        bMenosQuantidade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validarPreco() == false)
                    return;
                alterarQuantidade(quantidade.subtract(fatorQuantidade));
                controleVolume(ControleVolume.QUANTIDADE);
            }
        });

        // Hidden-price mode hides the small price views and rebinds tvPreco and tvLabelPreco to
        // the larger views, so recalcularValores and controleVolume write to the visible ones from
        // here on.
        if (Parametros.Pedido_OcultarBotoesPreco == true) {
            tvPreco.setVisibility(TextView.INVISIBLE);
            tvLabelPreco.setVisibility(TextView.INVISIBLE);
            bMaisPreco.setVisibility(Button.INVISIBLE);
            bMenosPreco.setVisibility(Button.INVISIBLE);
            bEscalaPreco.setVisibility(Button.INVISIBLE);
            bDesconto.setVisibility(Button.INVISIBLE);

            tvPreco = (TextView) findViewById(R.id.tvPrecoMaior_manteritem);
            tvPreco.setVisibility(TextView.VISIBLE);
            tvLabelPreco = (TextView) findViewById(R.id.tvLabelPrecoMaior_manteritem);
            tvLabelPreco.setVisibility(TextView.VISIBLE);
        } else {
            // Keyboard entry shows the edit field in place of the price label.
            if (Parametros.Pedido_AlterarPrecoComTeclado == true) {
                etPreco.setVisibility(EditText.VISIBLE);
                tvPreco.setVisibility(TextView.INVISIBLE);
            }
        }
        // A locked price hides the price buttons and shrinks them to zero size. No price listeners
        // are attached in this mode, so volume keys in price mode click buttons that change
        // nothing.
        if (Parametros.Pedido_BloquearAlteracaoPreco == true) {
            bEscalaPreco.setVisibility(Button.INVISIBLE);
            bEscalaPreco.setHeight(0);
            bEscalaPreco.setWidth(0);
            bMaisPreco.setVisibility(Button.INVISIBLE);
            bMaisPreco.setHeight(0);
            bMaisPreco.setWidth(0);
            bMenosPreco.setVisibility(Button.INVISIBLE);
            bMenosPreco.setHeight(0);
            bMenosPreco.setWidth(0);
        } else {
            if (Parametros.Pedido_OcultarBotoesPreco == false) {
                // Tapping the price or its label moves the volume keys to price control.
                tvPreco.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        controleVolume(ControleVolume.PRECO);
                    }
                });
                tvLabelPreco.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        controleVolume(ControleVolume.PRECO);
                    }
                });

                // The escala button gets two widths. The cost label and the price plus and minus
                // buttons get one each.
                bEscalaPreco.setWidth(larguraBotaoQuantidadeFixa * 2);
                tvPrecoCusto.setWidth(larguraBotaoQuantidadeFixa);
                bMaisPreco.setWidth(larguraBotaoQuantidadeFixa);
                bMenosPreco.setWidth(larguraBotaoQuantidadeFixa);

                // Restricted-table mode: the price can only take one of the product's table
                // prices, stepped with plus and minus, and the free discount button is hidden.
                if (Parametros.Pedido_RestringirPrecosTabelados == true) {
                    hashTabelaPreco = RepositorioProduto.instance().retornarHashTabela(codigoProduto, codigoApresentacao, ufVenda);
                    if (!hashTabelaPreco.containsKey(tabela)) {
                        // Tabela configurada não existe: usa a tabela com o mesmo preço ou, se não houver, a última disponível
                        tabela = 0;
                        // Example: table 3 is missing, the map holds 1 to 10.00 and 2 to 9.50, and
                        // preco is 9.50, so table 2 is chosen. With preco 8.00 nothing matches,
                        // and the last key in the map's iteration order is used.
                        int tabelaTemp = 0;
                        for (Integer tabelaAtual : hashTabelaPreco.keySet()) {
                            if (preco.compareTo(hashTabelaPreco.get(tabelaAtual)) == 0) {
                                tabela = tabelaAtual;
                                break;
                            }
                            tabelaTemp = tabelaAtual;
                        }

                        if (tabela == 0) {
                            tabela = tabelaTemp;
                        }
                    }
                    // The charged price is forced to the chosen table's price, overriding the one
                    // passed in the parameters.
                    preco = hashTabelaPreco.get(tabela).abs();

                    bDesconto.setVisibility(Button.INVISIBLE);
                    bEscalaPreco.setText("Tabela " + tabela);
                    bEscalaPreco.setEnabled(false);


                    // Plus and minus move one table up or down through alterarTabela.
                    bMaisPreco.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (validarPreco() == false)
                                return;
                            controleVolume(ControleVolume.PRECO);
                            alterarTabela(1);
                        }
                    });

                    bMenosPreco.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (validarPreco() == false)
                                return;
                            controleVolume(ControleVolume.PRECO);
                            alterarTabela(-1);
                        }
                    });

                } else {
                    // Free-price mode: the escala button cycles the step, and plus and minus move
                    // the price by it.
                    bEscalaPreco.setText(Formatador.formataValor(escala.toString()));

                    bEscalaPreco.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (validarPreco() == false)
                                return;
                            // The cycle is 0.01 to 0.1 to 1 and back to 0.01. Each change also
                            // moves the volume keys to price.
                            if (escala.compareTo(ManterItem.bigDecimal("0.01")) == 0) {
                                escala = escala.movePointRight(1);
                            } else if (escala.compareTo(ManterItem.bigDecimal("0.10")) == 0) {
                                escala = escala.movePointRight(1);
                            } else if (escala.compareTo(ManterItem.bigDecimal("1.00")) == 0) {
                                escala = escala.movePointLeft(2);
                            }
                            bEscalaPreco.setText(Formatador.formataValor(escala.toString()));
                            controleVolume(ControleVolume.PRECO);
                        }
                    });


                    // Price moves go through aumentarPreco and diminuirPreco, so the discount
                    // limits apply exactly as they do for typed prices.
                    bMaisPreco.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (validarPreco() == false)
                                return;
                            aumentarPreco(escala);
                            controleVolume(ControleVolume.PRECO);
                        }
                    });

                    bMenosPreco.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (validarPreco() == false)
                                return;
                            diminuirPreco(escala);
                            controleVolume(ControleVolume.PRECO);
                        }
                    });
                }

            }
        }
        // Volume keys start on quantity.
        controleVolume(ControleVolume.QUANTIDADE);

        // Desabilita botao vender se a quantidade esta zerada
        if (quantidade.compareTo(BigDecimal.ZERO) == 0) {
            bVender.setEnabled(false);
        }

        // Mostra descricao do produto no pedido
        tvItem.setText(codigoProduto + " - " + descricaoProduto);

        // Stock is shown with decimals only in fractional mode. Otherwise intValue truncates it.
        if (Parametros.Pedido_PermitirQuantidadeFracionada == true)
            tvEstoque.setText(estoque + "");
        else
            tvEstoque.setText(estoque.intValue() + "");

        // The reference price label appears only for a non-zero value.
        if ((precoReferencia != null) && (precoReferencia.compareTo(BigDecimal.ZERO) != 0)) {
            tvPrecoReferencia.setVisibility(TextView.VISIBLE);
            tvPrecoReferencia.setText("(R$" + Formatador.formataValor(precoReferencia.toString()) + ")");
        } else {
            tvPrecoReferencia.setVisibility(TextView.INVISIBLE);
        }

        if ((ean13 != null) && (ean13.trim().length() > 0)) {
            tvEAN13.setText("EAN13: " + ean13);
            tvEAN13.setVisibility(TextView.VISIBLE);
            findViewById(R.id.llResumoEAN_manteritem).setVisibility(LinearLayout.VISIBLE);
        } else {
            tvEAN13.setVisibility(TextView.INVISIBLE);
        }

        if ((ean14 != null) && (ean14.trim().length() > 0)) {
            tvEAN14.setText("EAN14: " + ean14);
            tvEAN14.setVisibility(TextView.VISIBLE);
            findViewById(R.id.llResumoEAN_manteritem).setVisibility(LinearLayout.VISIBLE);
        } else {
            tvEAN14.setVisibility(TextView.INVISIBLE);
        }

        // The tax summary is shown when ST or IPI is calculated by parameter, or when the client
        // is flagged for ST. recalcularValores may hide it again when both rates are zero.
        if ((Parametros.Pedido_CalcularST == true) || (Parametros.Pedido_CalcularIPI == true) || (RepositorioCliente.instance().calculaSTCliente(codigoCliente) == true)) {
            findViewById(R.id.llResumoAliquota_manteritem).setVisibility(LinearLayout.VISIBLE);
        } else {
            findViewById(R.id.llResumoAliquota_manteritem).setVisibility(LinearLayout.INVISIBLE);
        }

        // Preenche descontos
        RepositorioDesconto.instance().preencherDescontos(codigoCliente, codigoProduto, ufVenda);
        // Adds the discount tied to this client and the draft's payment term to Descontos. These
        // Descontos fills must come before repetirPrecos and the discount calls below, which read
        // them.
        String prazoRascunhoPedido = RepositorioRascunhoPedido.instance().retornarPrazoRascunho();
        BigDecimal percentualDescontoPrazo = bigDecimal(RepositorioPrazo.instance().consultarDescontoPorPrazoCliente(codigoCliente, prazoRascunhoPedido));
        Descontos.setDescontoPorPrazo(percentualDescontoPrazo);

        // With repeat on, a new item takes this client's last price and discount for the product
        // right away.
        if ((alteracaoItem == false) && (Constantes.repetirPrecos == true))
            repetirPrecos();

        // Se nao for alteracao atualiza preco de acordo com a quantidade
        if ((alteracaoItem == false) && (Constantes.repetirPrecos == false)) {

            // A non-zero Pedido.percentualDescontoRepetir is added to the discount through
            // aumentaDesconto, which clamps it to the policy.
            if ((Pedido.percentualDescontoRepetir != null) && (BigDecimal.ZERO.compareTo(Pedido.percentualDescontoRepetir) != 0)) {
                aumentaDesconto(Pedido.percentualDescontoRepetir);
            }
            // Records the current quantity tier, so alterarQuantidade can later tell when the tier
            // changes.
            if (quantidade.compareTo(BigDecimal.ZERO) > 0)
                ultimoDescontoPorQuantidade = Descontos.descontoPorQuantidade(quantidade).abs();

            // Without a discount yet, the largest discount for the quantity applies. Recalculating
            // with DESCONTO then derives the price from it in unified mode.
            if ((desconto == null) || (desconto.compareTo(BigDecimal.ZERO) == 0)) {
                desconto = Descontos.maiorDesconto(quantidade).abs();
            }

            recalcularValores(VariavelAlterada.DESCONTO);

        } else {

            // Edit mode and repeated prices keep the loaded price and discount as they are, and
            // only refresh totals and labels.
            recalcularValores(null);
        }
    }

    /**
     * Returns true at once unless keyboard price entry is on. Otherwise it moves the price to the
     * typed value through aumentarPreco or diminuirPreco so caps apply, rewrites the field with
     * the applied price, and returns false when a cap changed it. Example in separate mode with
     * table 10.00 and a 15% ceiling: typing 5.00 leaves 8.50 and shows the toast. Callers abort
     * their action on false.
     */
    private boolean validarPreco() {
        if (Parametros.Pedido_AlterarPrecoComTeclado) {
            BigDecimal precoNovo = ManterItem.bigDecimal(etPreco.getText().toString().replace(",", "").replace(".", "")).
                    divide(BigDecimal.TEN, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).
                    divide(BigDecimal.TEN, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
            if (precoNovo.compareTo(preco) > 0)
                aumentarPreco(precoNovo.subtract(preco));
            else if (precoNovo.compareTo(preco) < 0)
                diminuirPreco(preco.subtract(precoNovo));
            etPreco.setText(Formatador.formataValor(preco.toString()));
            // Hidden once the field matches the applied price.
            bValidarPreco.setVisibility(Button.INVISIBLE);
            // The rewritten text is parsed the same way as the input, so both values are compared
            // in the same cents form.
            BigDecimal precoAplicado = ManterItem.bigDecimal(etPreco.getText().toString().replace(",", "").replace(".", "")).
                    divide(BigDecimal.TEN, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).
                    divide(BigDecimal.TEN, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
            if (precoNovo.compareTo(precoAplicado) != 0) {
                Toast.makeText(getApplicationContext(), "Não foi possível aplicar o valor desejado", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the shared write guard and records this class in Constantes.activityAberta each time
     * the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        liberarValorAlteracao = false;
        Constantes.activityAberta = getClass();
    }

    /*
            *
            * Repetir Preços da venda do mesmo cliente para o produto escolhido
            *
            */
    private void repetirPrecos() {

        // Collects whether any price or discount move was capped. Any cap shows
        // DIALOG_HISTORICO_INVALIDO after the cursor is closed.
        boolean naoAplicouPrecoDesconto = false;

        // Columns 1 and 2 of the last-order record are the price and discount that bVender stored.
        // A null cursor skips the whole step.
        Cursor cursorPrecosUltimoPedido = RepositorioPrecoUltimoPedido.instance().consultarValores(codigoCliente, codigoProduto);

        if (cursorPrecosUltimoPedido != null) {
            if (cursorPrecosUltimoPedido.moveToFirst() == true) {
                BigDecimal precoRepetir = bigDecimal(cursorPrecosUltimoPedido.getString(1));
                BigDecimal descontoRepetir = bigDecimal(cursorPrecosUltimoPedido.getString(2));

                // The price is moved by the difference, so the same rules as the buttons apply:
                // preco 10.00 and stored 9.20 calls diminuirPreco(0.80).
                if (preco.compareTo(precoRepetir) > 0) {
                    naoAplicouPrecoDesconto |= diminuirPreco(preco.subtract(precoRepetir));
                } else if (preco.compareTo(precoRepetir) < 0) {
                    naoAplicouPrecoDesconto |= aumentarPreco(precoRepetir.subtract(preco));
                }

                // Repete o desconto anterior.
                if (Parametros.Pedido_UnificarDesconto == false) {
                    // In separate-discount mode a differing stored discount is passed to
                    // aumentaDesconto. In unified mode the discount already followed from the
                    // price.
                    if (desconto.compareTo(descontoRepetir) != 0) {
                        naoAplicouPrecoDesconto |= aumentaDesconto(descontoRepetir);
                    }
                }
            }
            cursorPrecosUltimoPedido.close();

            // Se não conseguiu aplicar o preço ou o desconto anteriores
            if (naoAplicouPrecoDesconto == true) {
                showDialog(DIALOG_HISTORICO_INVALIDO);
            }
        }
    }

    /**
     * Steps to the next table number present in hashTabelaPreco, wrapping within 1 to 6, and moves
     * the price to that table's price. tabela changes only if the price lands exactly on that
     * price. When a discount cap stops it short, the old number stays on the button while preco
     * holds the capped value.
     */
    private void alterarTabela(int delta) {
        if (hashTabelaPreco == null) {
            hashTabelaPreco = RepositorioProduto.instance().retornarHashTabela(codigoProduto, codigoApresentacao, ufVenda);
        }
        int tabelaNova = tabela + delta;
        // Example: tabela 6 and delta +1 gives 7, which is missing, then 8, which wraps to 1. If
        // table 1 exists it is chosen.
        while (!hashTabelaPreco.containsKey(tabelaNova)) {
            tabelaNova += delta;
            if (tabelaNova < 1) {
                tabelaNova = 6;
            } else if (tabelaNova > 6) {
                tabelaNova = 1;
            }
        }
        if (tabelaNova != tabela) {
            BigDecimal precoProximaTabela = hashTabelaPreco.get(tabelaNova);
            if (precoProximaTabela.compareTo(preco) > 0) {
                aumentarPreco(precoProximaTabela.subtract(preco));
            } else if (precoProximaTabela.compareTo(preco) < 0) {
                diminuirPreco(preco.subtract(precoProximaTabela));
            }
            if (precoProximaTabela.compareTo(preco) == 0) {
                tabela = tabelaNova;
            }
        }
        bEscalaPreco.setText("Tabela " + tabela);

    }

    /**
     * Volume down and up change the quantity by the mandatory multiple when one is set, or by the
     * step otherwise. In price mode they click the price minus or plus button instead. Both keys
     * are consumed. Back finishes the screen, and other keys return false to the system.
     */
    public boolean onKeyDown(int codigoTecla, KeyEvent keyEvent) {

        if (codigoTecla == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (volume == ControleVolume.QUANTIDADE) {
                if (multiploObrigatorio.compareTo(BigDecimal.ZERO) > 0) {
                    alterarQuantidade(quantidade.subtract(multiploObrigatorio));
                } else {
                    alterarQuantidade(quantidade.subtract(fatorQuantidade));
                }
            } else
                bMenosPreco.performClick();
            return true;
        } else {
            if (codigoTecla == KeyEvent.KEYCODE_VOLUME_UP) {
                if (volume == ControleVolume.QUANTIDADE) {
                    if (multiploObrigatorio.compareTo(BigDecimal.ZERO) > 0) {
                        alterarQuantidade(quantidade.add(multiploObrigatorio));
                    } else {
                        alterarQuantidade(quantidade.add(fatorQuantidade));
                    }
                } else
                    bMaisPreco.performClick();
                return true;
            } else {
                if (codigoTecla == KeyEvent.KEYCODE_BACK)
                    finish();
            }
        }

        return false;
    }

    /**
     * Builds rows of preset quantity buttons from Parametros.Pedido_BotoesQuantidade: rows are
     * split on slash and buttons on semicolon, and each row becomes a horizontal layout. Each row
     * resets larguraBotaoQuantidadeFixa to screen width over its count, so the last row's value is
     * the one onCreate uses afterwards.
     */
    private void criarBotoesQuantidade() {
        if (Parametros.Pedido_BotoesQuantidade != null) {
            LinearLayout llPrincipal = (LinearLayout) findViewById(R.id.llBotoesQuantidade_manteritem);
            String[] linhas = Parametros.Pedido_BotoesQuantidade.split("/");

            // This counter is shared by all rows. With a mandatory multiple, the configured labels
            // are replaced by successive multiples in order: multiple 6 with config 1;5;10/50;100
            // yields 6, 12, 18, 24, 30.
            BigDecimal auxMultObrigatorio = BigDecimal.ZERO.abs();

            LinearLayout llAuxiliar;
            Button bAuxiliar;

            for (String linha : linhas) {
                llAuxiliar = new LinearLayout(this);
                if (linha != null) {
                    String[] botoesQuantidade = linha.split(";");
                    if ((botoesQuantidade != null) && (botoesQuantidade.length > 0)) {
                        larguraBotaoQuantidadeFixa = DeviceUtil.getScreenWidth(this) / botoesQuantidade.length;
                    }

                    for (String botaoSistema : botoesQuantidade) {
                        bAuxiliar = new Button(this);

                        if (multiploObrigatorio.compareTo(BigDecimal.ZERO) > 0) {
                            auxMultObrigatorio = auxMultObrigatorio.add(BigDecimal.ONE);
                            // stripTrailingZeros with toPlainString gives labels such as 12 or
                            // 1.5, with no exponent notation.
                            final String botao = multiploObrigatorio.multiply(auxMultObrigatorio, mcQtd).stripTrailingZeros().toPlainString();
                            bAuxiliar.setText(botao);
                            bAuxiliar.setTextColor(Color.BLACK);
                            bAuxiliar.setBackgroundResource(R.drawable.btn_default);
                            bAuxiliar.setWidth(larguraBotaoQuantidadeFixa);
                            if ((botao != null) && (botao.length() > 0)) {
                                bAuxiliar.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (validarPreco() == false)
                                            return;
                                        // Sets the quantity to the label value. alterarQuantidade
                                        // still applies the stock limit.
                                        alterarQuantidade(ManterItem.bigDecimal(botao));
                                        controleVolume(ControleVolume.QUANTIDADE);
                                    }
                                });
                            }
                        } else {
                            // Without a multiple, the configured text is both the label and the
                            // quantity it sets.
                            bAuxiliar.setText(botaoSistema);
                            bAuxiliar.setTextColor(Color.BLACK);
                            bAuxiliar.setBackgroundResource(R.drawable.btn_default);
                            bAuxiliar.setWidth(larguraBotaoQuantidadeFixa);
                            if ((botaoSistema != null) && (botaoSistema.length() > 0)) {
                                bAuxiliar.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (validarPreco() == false)
                                            return;
                                        alterarQuantidade(ManterItem.bigDecimal(botaoSistema));
                                        controleVolume(ControleVolume.QUANTIDADE);
                                    }
                                });
                            }
                        }
                        // Textos muito grandes (nr. 100+) saem do botão, então diminuir o texto.
                        if (new BigDecimal(bAuxiliar.getText().toString()).compareTo(BigDecimal.valueOf(99)) > 0) {
                            // Every label reaching this line must be a number, since the parse
                            // throws on anything else.
                            bAuxiliar.setTextSize(bAuxiliar.getTextSize() * 0.5f);
                        }
                        llAuxiliar.addView(bAuxiliar);
                    }
                }
                llPrincipal.addView(llAuxiliar);
            }
        }
    }

    /**
     * Records the group the volume keys control, bolds that group's controls and sets the other
     * group to normal.
     */
    private void controleVolume(ControleVolume volumeNovo) {
        volume = volumeNovo;

        if (volumeNovo == ControleVolume.QUANTIDADE) {
            bQuantidade.setTypeface(null, Typeface.BOLD);
            bFatorQuantidade.setTypeface(null, Typeface.BOLD);
            bMaisQuantidade.setTypeface(null, Typeface.BOLD);
            bMenosQuantidade.setTypeface(null, Typeface.BOLD);

            tvPreco.setTypeface(null, Typeface.NORMAL);
            bMaisPreco.setTypeface(null, Typeface.NORMAL);
            bMenosPreco.setTypeface(null, Typeface.NORMAL);
            tvLabelPreco.setTypeface(null, Typeface.NORMAL);
            bEscalaPreco.setTypeface(null, Typeface.NORMAL);
        } else {
            bQuantidade.setTypeface(null, Typeface.NORMAL);
            bFatorQuantidade.setTypeface(null, Typeface.NORMAL);
            bMaisQuantidade.setTypeface(null, Typeface.NORMAL);
            bMenosQuantidade.setTypeface(null, Typeface.NORMAL);

            tvPreco.setTypeface(null, Typeface.BOLD);
            bMaisPreco.setTypeface(null, Typeface.BOLD);
            bMenosPreco.setTypeface(null, Typeface.BOLD);
            tvLabelPreco.setTypeface(null, Typeface.BOLD);
            bEscalaPreco.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Adds the calculator item and then the repeat-price item, which onPrepareOptionsMenu finds at
     * position 1.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_CALCULADORA, 0, "Calculadora").setIcon(R.drawable.calcular);
        menu.add(0, MENU_REPETIR_PRECO, 1, "Repetir Preço");

        return true;
    }

    /**
     * The repeat item's icon shows whether Constantes.repetirPrecos is on.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (Constantes.repetirPrecos == true)
            menu.getItem(1).setIcon(R.drawable.pedido_precos_item_on);
        else
            menu.getItem(1).setIcon(R.drawable.pedido_precos_item_off);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions repeat bCalculadora and bRepetirPreco, but without the validarPreco step.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CALCULADORA:
                try {
                    abrirCalculadoraActivityPrincipal("net.tecnotopia.SimpleCalculator");
                } catch (Throwable e) {
                    abrirCalculadoraPadrao();
                }
                return true;
            case MENU_REPETIR_PRECO:
                if (Constantes.repetirPrecos == true)
                    Constantes.repetirPrecos = false;
                else {
                    repetirPrecos();
                    showDialog(DIALOG_REPETIR_PROXIMOS);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    /*
            *
            * Abre a calculadora pelo pacote e classe informados
            *
            */
    private void abrirCalculadora(String pacote, String classe) {
        // Builds an explicit launcher intent for the given package and class and starts it in a
        // new task.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setComponent(new ComponentName(pacote, classe));
        startActivity(intent);
    }

    private void abrirCalculadoraActivityPrincipal(String pacote) {
        // For a package that is not installed this returns null, so the next line throws and the
        // callers catch it to fall back.
        Intent intent = getPackageManager().getLaunchIntentForPackage(pacote);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(intent);
    }

    /*
            *
            * Funcao padrão para abrir calculadora.
            *
            */
    private void abrirCalculadoraPadrao() {
        // Tries in order: the generic calculator category, the stock Android calculator class, a
        // vendor popup calculator class, and finally the first installed package whose name
        // contains calcul. Each failed startActivity moves on to the next. A toast appears only
        // when the last step throws; finding no match ends without a message.
        try {
            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        } catch (Exception e) {

            try {
                // Tenta abrir um especifico
                Intent intent = new Intent();
                intent.setClassName("com.android.calculator2", "com.android.calculator2.Calculator");
                startActivity(intent);
            } catch (Exception e1) {

                try {
                    // Teste para Samsung
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setComponent(new ComponentName("com.sec.android.app.popupcalculator", "com.sec.android.app.popupcalculator.Calculator"));
                    startActivity(intent);
                } catch (Exception e2) {

                    // Alguns celulares nao possuem calculadora padrao.
                    // Entao fazer o tratamento para procurar por aplicativo que contenha a palavra
                    // calculadora na PackageInfo, pegando o primeiro na lista.
                    try {
                        List<HashMap<String, Object>> intalled = new ArrayList<HashMap<String, Object>>();

                        PackageManager packageManager = this.getPackageManager();

                        // Package names are matched in lowercase. The first match in the list
                        // order is launched when it has a launch intent.
                        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
                            if (packageInfo.packageName.toString().toLowerCase().contains("calcul")) {
                                HashMap<String, Object> item = new HashMap<String, Object>();
                                item.put("appName", packageInfo.applicationInfo.loadLabel(packageManager));
                                item.put("packageName", packageInfo.packageName);
                                intalled.add(item);
                            }
                        }
                        if (intalled.size() >= 1) {
                            Intent intent = packageManager.getLaunchIntentForPackage((String) intalled.get(0).get("packageName"));
                            if (intent != null) startActivity(intent);
                        }

                    } catch (Exception e3) {
                        Toast.makeText(this, "Não foi possível encontrar a calculadora", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    }

    /*
            *
            * Funcao para alterar valor da quantidade que é chamado no evento de alterar do NumberPicker.
            *
            */
    private void alterarQuantidade(BigDecimal novaQtd) {

        //If novaQuantidade % multiplo != 0 então ajuste para o multiplo válido MAIS PRÓXIMO do valor escolhido que seja diferente do atual
        if ((multiploObrigatorio.compareTo(BigDecimal.ZERO) > 0) && (ManterItem.mod(novaQtd, multiploObrigatorio) != 0)) {
            // An off-multiple request moves exactly one multiple from the current quantity, in the
            // direction requested. With multiple 6 and quantity 12, a request of 13 gives 18 and a
            // request of 10 gives 6.
            if (quantidade.compareTo(novaQtd) > 0) {
                novaQtd = quantidade.subtract(multiploObrigatorio);
            } else {
                if (quantidade.compareTo(novaQtd) < 0) {
                    novaQtd = quantidade.add(multiploObrigatorio);
                }
            }
        }

        // With stock blocking on, a request above stock falls back to the stock, or to the largest
        // multiple not above it. Stock 15 with multiple 6 gives 12, stock 4 gives 0, and stock 12
        // gives 12.
        if ((novaQtd.compareTo(estoque) > 0) && (Parametros.Pedido_BloquearVendaEstoqueZerado == true)) {
            // Se a nova quantidade for maior que estoque.
            if (multiploObrigatorio.compareTo(BigDecimal.ZERO) > 0) {
                // Com múltiplo
                if (mod(estoque, multiploObrigatorio) == 0) {
                    // Seta a quantidade para valor virar igual o estoque.
                    quantidade = estoque;
                } else {
                    // Se não for deixa em multiplo valido proximo ao estoque.
                    if (estoque.compareTo(multiploObrigatorio) < 0) { //se o estoque for menor que o multiplo irá zerar o valor
                        quantidade = BigDecimal.ZERO.abs();
                    } else {
                        quantidade = estoque.subtract(estoque.remainder(multiploObrigatorio));
                    }
                }
            } else {
                // Se o múltiplo não for obrigatório e a quantidade passou do estoque então recua para o igual ao estoque
                quantidade = estoque.abs();
            }
        } else {
            // Se a nova quantidade for menor que zero, zera a quantidade.
            if (novaQtd.compareTo(BigDecimal.ZERO) < 0) {
                quantidade = BigDecimal.ZERO.abs();
            } else {
                quantidade = novaQtd.abs();
            }
        }

        // A zero quantity disables saving, and any other value enables it again.
        if (quantidade.compareTo(BigDecimal.ZERO) == 0) {
            bVender.setEnabled(false);
        } else {
            // Destrava novamente para poder vender.
            bVender.setEnabled(true);
        }

        // Unified mode: desconto is replaced by the quantity tier only when the tier changes, and
        // recalcularValores then derives the price from it. Otherwise only totals are refreshed,
        // keeping the current price and discount.
        if (Parametros.Pedido_UnificarDesconto == true) {
            BigDecimal descontoPorQuantidade = Descontos.descontoPorQuantidade(quantidade).abs();
            if (descontoPorQuantidade.compareTo(ultimoDescontoPorQuantidade) != 0) {
                ultimoDescontoPorQuantidade = descontoPorQuantidade;
                desconto = descontoPorQuantidade;
                recalcularValores(VariavelAlterada.DESCONTO);
            } else {
                recalcularValores(null);
            }
        } else {
            // Separate mode only raises the discount to the largest discount for the new quantity.
            // It never lowers it here.
            BigDecimal percentualDesconto = Descontos.maiorDesconto(quantidade).abs();
            if (percentualDesconto.compareTo(desconto) > 0) {
                desconto = percentualDesconto;
            }
            recalcularValores(null);
        }
    }

    /**
     * Lowers the price by aux, never below 0.01, and returns true when the discount policy capped
     * the result. The implied discount is 100 minus new price times 100 over table price: table
     * 10.00 and new price 9.00 is 10%. A zero precoTabela makes that division throw
     * ArithmeticException.
     */
    private boolean diminuirPreco(BigDecimal aux) {
        // O preço não pode ficar zerado: a redução máxima deixa o preço em 0.01.
        if (aux.compareTo(preco) >= 0) {
            aux = preco.subtract(bigDecimal("0.01"));
        }

        BigDecimal novoPreco = preco.subtract(aux);

        BigDecimal percentualDesconto = cem.subtract(
                novoPreco.multiply(cem).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).
                        divide(precoTabela, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));

        // Unified mode: beyond the seller maximum with additional, the price is not applied
        // directly. desconto becomes that maximum, or the quantity discount when it exceeds the
        // implied one, and the price is derived from it.
        if (Parametros.Pedido_UnificarDesconto == true) {
            if (percentualDesconto.compareTo(Descontos.getDescontoMaximoVendedorComAdicional()) > 0) {
                if (percentualDesconto.compareTo(Descontos.maiorDesconto(quantidade)) < 0) {
                    desconto = Descontos.maiorDesconto(quantidade).abs();
                } else {
                    desconto = Descontos.getDescontoMaximoVendedorComAdicional().abs();
                }
                recalcularValores(VariavelAlterada.DESCONTO);
                return true;
            } else {
                preco = novoPreco;
                recalcularValores(VariavelAlterada.PRECO);
                return false;
            }
        } else {
            // Separate mode: beyond the limit the price is set to the lowest allowed, table times
            // (100 minus maximum) over 100, so 10.00 with 15% gives 8.50, and true is returned.
            if (percentualDesconto.compareTo(Descontos.getDescontoMaximoVendedorComAdicional()) > 0) {
                preco = precoTabela.multiply(cem.subtract(Descontos.getDescontoMaximoVendedorComAdicional())).
                        setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).divide(cem, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
                recalcularValores(VariavelAlterada.PRECO);
                return true;
            } else {
                preco = novoPreco;
                recalcularValores(VariavelAlterada.PRECO);
                return false;
            }
        }
    }

    /**
     * Raises the price by aux and returns true when a limit changed the result.
     * Descontos.aumentoLiberado and aumentoMaximo set the upper cap against the table price. In
     * unified mode with an automatic discount, a price implying less than that discount is
     * replaced by the automatic discount: table 10.00, automatic 5% and new price 9.80 (2%) sets
     * desconto to 5.
     */
    private boolean aumentarPreco(BigDecimal aux) {

        boolean naoAplicouDesconto = false;
        BigDecimal novoPreco = preco.add(aux);
        // verifica se esta dentro do valor permitido
        if (!Descontos.aumentoLiberado(precoTabela, novoPreco)) {
            novoPreco = Descontos.aumentoMaximo(precoTabela);
            naoAplicouDesconto = true;
        }

        // Com desconto unificado e desconto automático, o desconto não pode ficar abaixo do desconto automático.
        if ((Parametros.Pedido_UnificarDesconto == true) &&
                (Descontos.getDescontoAutomatico().compareTo(BigDecimal.ZERO) > 0)) {
            BigDecimal percentualDesconto = cem.subtract(
                    novoPreco.multiply(cem).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).
                            divide(precoTabela, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));

            if (percentualDesconto.compareTo(Descontos.getDescontoAutomatico()) < 0) {
                desconto = Descontos.getDescontoAutomatico().abs();
                naoAplicouDesconto = true;
                recalcularValores(VariavelAlterada.DESCONTO);
            } else {
                preco = novoPreco;
                recalcularValores(VariavelAlterada.PRECO);
            }
        } else {
            preco = novoPreco;
            recalcularValores(VariavelAlterada.PRECO);
        }
        return naoAplicouDesconto;
    }

    private void alterarCorPreco() {
        // Red means below the table price, black means equal and blue means above.
        if ((preco.compareTo(precoTabela)) < 0)
            tvPreco.setTextColor(Color.RED);
        else if (preco.equals(precoTabela))
            tvPreco.setTextColor(Color.BLACK);
        else
            tvPreco.setTextColor(Color.BLUE);
    }

    /**
     * Configura a dialog de desconto.
     */
    private Dialog apresentaDialogDesconto(Dialog dialog) {
        // Hands the dialog and this activity to ManterItemDesconto, which sets up its content.
        ManterItemDesconto.ajustarDialog(dialog, this);
        return dialog;
    }

    /**
     * Configura a dialog de quantidade.
     */
    private Dialog apresentaDialogQuantidade(Dialog dialog) {
        // Fractional mode uses the two-picker dialog, and integer mode the single picker.
        if (Parametros.Pedido_PermitirQuantidadeFracionada == true) {
            return apresentaDialogQuantidadeDecimal(dialog);
        } else {
            return apresentaDialogQuantidadeInteiro(dialog);
        }
    }

    private Dialog apresentaDialogQuantidadeInteiro(Dialog dialog) {
        dialog.setTitle("Quantidade");
        dialog.setContentView(R.layout.digitarnumero);
        dialog.setCancelable(true);

        final NumberPicker npQuantidade = (NumberPicker) dialog.findViewById(R.id.npQuantidade_digitarnumero);

        // With stock blocking on, the picker cannot go past the truncated stock.
        if (Parametros.Pedido_BloquearVendaEstoqueZerado == true)
            npQuantidade.setRange(0, estoque.intValue());

        npQuantidade.setOnChangeListener(

                new NumberPicker.OnChangedListener() {
                    public void onChanged(NumberPicker picker, int valorAntigo, int valorNovo) {
                        BigDecimal qtdAntiga = bigDecimal(valorAntigo);
                        BigDecimal qtdNova = bigDecimal(valorNovo);


                        // A step off the multiple jumps one multiple from the old value in the
                        // step's direction, clamped at zero, and the picker is moved there so it
                        // shows the snapped value.
                        if ((multiploObrigatorio.compareTo(BigDecimal.ZERO) > 0) && (ManterItem.mod(qtdNova, multiploObrigatorio) != 0)) {
                            if (qtdAntiga.compareTo(qtdNova) > 0) {
                                qtdNova = qtdAntiga.subtract(multiploObrigatorio);
                            } else {
                                qtdNova = qtdAntiga.add(multiploObrigatorio);
                            }

                            if (qtdNova.compareTo(BigDecimal.ZERO) < 0) {
                                qtdNova = BigDecimal.ZERO.abs();
                            }
                            npQuantidade.setCurrent(qtdNova.intValue());
                        }
                        alterarQuantidade(qtdNova);
                    }
                });

        // onPrepareDialog reruns this setup each time the dialog opens, so the picker always
        // starts at the current quantity.
        npQuantidade.setCurrent(quantidade.intValue());

        final Button bConfirmar = (Button) dialog.findViewById(R.id.bConfirmar_digitarnumero);
        bConfirmar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validarPreco() == false)
                    return;
                // Confirm reapplies the picker value after validarPreco and closes the dialog.
                alterarQuantidade(bigDecimal(npQuantidade.getCurrent()));
                dialog.dismiss();
            }
        });
        return dialog;
    }

    private Dialog apresentaDialogQuantidadeDecimal(Dialog dialog) {
        dialog.setTitle("Quantidade");
        dialog.setContentView(R.layout.digitarnumerodecimal);
        dialog.setCancelable(true);

        final NumberPicker npQuantidade = (NumberPicker) dialog.findViewById(R.id.npQuantidade_digitarnumerodecimal);
        final NumberPicker npQuantidadeDecimal = (NumberPicker) dialog.findViewById(R.id.npQuantidadeDecimal_digitarnumerodecimal);
        // The second picker holds hundredths, 0 to 99, displayed with two digits.
        npQuantidadeDecimal.setRange(0, 99);
        npQuantidadeDecimal.setFormatter(new NumberPicker.Formatter() {
            public String toString(int value) {
                if (value < 10) {
                    return "0" + value;
                } else {
                    return "" + value;
                }
            }
        });

        if (Parametros.Pedido_BloquearVendaEstoqueZerado == true)
            npQuantidade.setRange(0, estoque.intValue());

        npQuantidade.setOnChangeListener(

                new NumberPicker.OnChangedListener() {
                    public void onChanged(NumberPicker picker, int valorAntigo, int valorNovo) {

                        BigDecimal qtdNova = bigDecimal(valorNovo);

                        if (qtdNova.compareTo(BigDecimal.ZERO) < 0) {
                            qtdNova = BigDecimal.ZERO.abs();
                        }

                        // Combines the integer picker with the zero-padded hundredths: 2 and 5
                        // give 2.05.
                        String decimal = npQuantidadeDecimal.getCurrent() + "";
                        if (decimal.length() == 1) {
                            decimal = "0" + decimal;
                        }
                        alterarQuantidade(bigDecimal(qtdNova.intValue() + "." + decimal));
                    }
                });

        npQuantidadeDecimal.setOnChangeListener(

                new NumberPicker.OnChangedListener() {
                    public void onChanged(NumberPicker picker, int valorAntigo, int valorNovo) {

                        BigDecimal qtdNova = bigDecimal(valorNovo);

                        if (qtdNova.compareTo(BigDecimal.ZERO) < 0) {
                            qtdNova = BigDecimal.ZERO.abs();
                        }

                        String inteiro = qtdNova.intValue() + "";
                        if (inteiro.length() == 1) {
                            inteiro = "0" + inteiro;
                        }

                        alterarQuantidade(bigDecimal(npQuantidade.getCurrent() + "." + inteiro));
                    }
                });

        npQuantidade.setCurrent(quantidade.intValue());
        // Hundredths of the current quantity: 2.35 gives 35.
        npQuantidadeDecimal.setCurrent(quantidade.remainder(BigDecimal.ONE).multiply(BigDecimal.TEN).multiply(BigDecimal.TEN).intValue());

        final Button bConfirmar = (Button) dialog.findViewById(R.id.bConfirmar_digitarnumerodecimal);
        bConfirmar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validarPreco() == false)
                    return;
                String decimal = npQuantidadeDecimal.getCurrent() + "";
                if (decimal.length() == 1) {
                    decimal = "0" + decimal;
                }
                alterarQuantidade(bigDecimal(npQuantidade.getCurrent() + "." + decimal));
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Dialogs are created once by onCreateDialog and reused by the activity. Rerunning the setup
     * here refreshes the quantity and discount dialogs on every showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_QUANTIDADE) { // Método para NumberPicker inicializar a quantidade com a posição correta
            apresentaDialogQuantidade(dialog);
        } else if (id == DIALOG_DESCONTO) {
            apresentaDialogDesconto(dialog);
        }
    }

    /**
     * Builds each dialog the first time its id is shown. Unknown ids return null.
     */
    protected Dialog onCreateDialog(int id) {

        AlertDialog alert;
        switch (id) {

            case DIALOG_CONFIRMACAO_EXCLUSAO:

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Deseja realmente excluir o Item do Pedido?").setCancelable(false).setPositiveButton("Sim",

                        new DialogInterface.OnClickListener() {
                            // A confirmed delete removes the draft row by idItem, unmarks the
                            // product as sold and closes the screen.
                            public void onClick(DialogInterface dialog, int id) {

                                // Deleta item do pedido
                                RepositorioRascunhoPedidoItens.instance().excluirRascunhoPedidoItem(idItem);

                                // Retira o produto da listagem de produtos vendidos
                                ProdutoSimpleAdapter.retiraHashProdutosVendidos(codigoProduto, codigoApresentacao);

                                finish();
                            }
                        }).setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                alert = builder.create();
                return alert;

            case DIALOG_QUANTIDADE:
                return apresentaDialogQuantidade(new Dialog(this));

            case DIALOG_DESCONTO:
                return apresentaDialogDesconto(new Dialog(this));

            case DIALOG_HISTORICO_INVALIDO:

                final AlertDialog.Builder builderHistoricoInvalido = new AlertDialog.Builder(this);
                builderHistoricoInvalido.setMessage("Não foi possível aplicar o último preço devido a mudanças ocorridas na política de descontos").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                alert = builderHistoricoInvalido.create();
                return alert;

            case DIALOG_REPETIR_PROXIMOS:

                final AlertDialog.Builder builderRepeatPrices = new AlertDialog.Builder(this);
                builderRepeatPrices.setMessage("Deseja repetir o preço dos próximos itens?").setCancelable(false).setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Turning on Constantes.repetirPrecos makes later onCreate calls for new
                        // items repeat prices automatically.
                        Constantes.repetirPrecos = true;
                        dialog.dismiss();
                    }
                }).setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                alert = builderRepeatPrices.create();
                return alert;

            case DIALOG_ESCOLHA_CALCULADORA:

                final AlertDialog.Builder builderEscolhaCalculadora = new AlertDialog.Builder(this);
                builderEscolhaCalculadora.setMessage("Deseja fazer o download de uma calculadora com mais recursos?").setCancelable(false).setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the store page of the calculator package through a market URI. No
                        // answers open the default calculator chain.
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse("market://details?id=" + "net.tecnotopia.SimpleCalculator"));
                        startActivity(intent);
                    }
                }).setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        abrirCalculadoraPadrao();
                    }
                });

                alert = builderEscolhaCalculadora.create();
                return alert;

            case DIALOG_ERRO_PRECO:
                // Price and database errors close the screen after OK, so nothing is saved.
                alert = new AlertDialog.Builder(this).setMessage("Ocorreu um erro no cálculo do preço, tente voltar e selecionar novamente o produto para venda.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ManterItem.this.finish();
                    }
                }).create();
                return alert;

            case DIALOG_BASEINVALIDA:
                alert = new AlertDialog.Builder(this).setMessage("A base de dados utilizada está inválida. Tente sair do aplicativo e entrar novamente. Caso o erro persista, favor entrar em contato com o suporte.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ManterItem.this.finish();
                    }
                }).create();
                return alert;
            case DIALOG_ERRO_VALORES_MULTIPLOS:

                AlertDialog.Builder dialogoValoresMultiplos = new AlertDialog.Builder(this);
                // The message shows the current multiple, so the dialog reflects the product it
                // was first built for.
                dialogoValoresMultiplos.setMessage("Só é possível vender valores múltiplos de " + multiploObrigatorio).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialogoValoresMultiplosAlert = dialogoValoresMultiplos.create();
                return dialogoValoresMultiplosAlert;
            case DIALOG_SCORE_ABAIXO:

                AlertDialog.Builder dialogScoreAbaixo = new AlertDialog.Builder(this);
                dialogScoreAbaixo.setMessage("O Score do produto está abaixo do permitido.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialogScoreAbaixoAlert = dialogScoreAbaixo.create();
                return dialogScoreAbaixoAlert;
        }
        return null;

    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    /**
     * Base price for discount calculations: the table price in unified mode, the charged price
     * otherwise.
     */
    public BigDecimal getPrecoOriginal() {
        if (Parametros.Pedido_UnificarDesconto == true) {
            return precoTabela;
        }
        return preco;
    }

    /**
     * Tells recalcularValores which of price or discount was just changed, so it knows which one
     * to derive.
     */
    private enum VariavelAlterada {PRECO, DESCONTO}

    /**
     * Soma o desconto informado ao desconto atual, limitando-o à política de descontos.
     * Retorna true se o desconto precisou ser limitado.
     */
    private boolean aumentaDesconto(BigDecimal aux) {
        BigDecimal novoDesconto = desconto.add(aux);

        boolean descontoLimitado = false;

        // Unified mode clamps between the quantity discount and the seller maximum with
        // additional: current 3, aux 10 and maximum 12 give 12 and return true. Separate mode only
        // caps at the company maximum.
        if (Parametros.Pedido_UnificarDesconto == true) {
            if (novoDesconto.compareTo(Descontos.maiorDesconto(quantidade)) < 0) {
                novoDesconto = Descontos.maiorDesconto(quantidade).abs();
                descontoLimitado = true;
            } else if (novoDesconto.compareTo(Descontos.getDescontoMaximoVendedorComAdicional()) > 0) {
                novoDesconto = Descontos.getDescontoMaximoVendedorComAdicional().abs();
                descontoLimitado = true;
            }
        } else {
            if (novoDesconto.compareTo(Descontos.getDescontoMaximoEmpresa()) > 0) {
                novoDesconto = Descontos.getDescontoMaximoEmpresa().abs();
                descontoLimitado = true;
            }
        }

        aplicarDesconto(novoDesconto);

        return descontoLimitado;
    }

    /**
     * Altera o desconto no botão, e recalcula os valores unitários e o valor total.
     */
    public void aplicarDesconto(BigDecimal descontoAplicar) {
        // Passing DESCONTO makes unified mode derive the price from this discount.
        desconto = descontoAplicar;
        recalcularValores(VariavelAlterada.DESCONTO);
    }

    /**
     * Recalcula o preco e/ou o desconto, o total, muda a cor do preço de acordo com a tabela de preço
     * (abaixo, igual ou acima), e altera os textos dos botões.
     */
    private void recalcularValores(VariavelAlterada variavel) {
        // Unified mode keeps price and discount tied to the table price. The changed one is the
        // source and the other is derived from it, and null derives neither.
        if (Parametros.Pedido_UnificarDesconto == true) {
            if (variavel == VariavelAlterada.PRECO) {
                desconto = Util.calcularDesconto(precoTabela, preco);
            } else if (variavel == VariavelAlterada.DESCONTO) {
                preco = Util.calcularPreco(precoTabela, desconto);
            }
        }

        // Calcula Total
        total = Util.calcularTotal(preco, quantidade, desconto);

        // Atualiza valor do botao desconto
        bDesconto.setText("DESC.: " + Formatador.formataValor(desconto.toString()) + "%");

        // Aplica preco para tela
        tvPreco.setText(Formatador.formataValor(preco.toString()));
        // Raised only for the duration of this write, so the TextWatcher ignores it.
        liberarValorAlteracao = true;
        etPreco.setText(Formatador.formataValor(preco.toString()));
        liberarValorAlteracao = false;

        // Total
        tvTotal.setText(Formatador.formataValor(total.toString()));

        // Atualiza valor da quantidade do botao
        if (Parametros.Pedido_PermitirQuantidadeFracionada == true) {
            bQuantidade.setText("Quant.: " + Formatador.formataValor(quantidade.toString()));
        } else {
            bQuantidade.setText("Quant.: " + quantidade.intValue());
        }

        // Altera cor do preco
        alterarCorPreco();

        // Apresenta de acordo com os parametros
        apresentaPrecoCusto();
        // Margin mode shows margins instead of flex and skips the tax block. Otherwise the tax
        // block is hidden when both rates are zero and the tax-inclusive order total equals the
        // plain total.
        if (Parametros.Produto_CalcularMargem) {
            apresentarMargem();
        } else {
            BigDecimal totalItens = apresentarFlex();
            if ((Parametros.Pedido_CalcularST == true) || (Parametros.Pedido_CalcularIPI == true) || (RepositorioCliente.instance().calculaSTCliente(codigoCliente) == true)) {
                BigDecimal totalComImpostos = apresentarImpostos();
                if (((aliquotaST == null) || (aliquotaST.compareTo(BigDecimal.ZERO) == 0)) &&
                        ((aliquotaIPI == null) || (aliquotaIPI.compareTo(BigDecimal.ZERO) == 0)) &&
                        (totalItens.compareTo(totalComImpostos) == 0)) {
                    findViewById(R.id.llResumoAliquota_manteritem).setVisibility(LinearLayout.INVISIBLE);
                } else {
                    findViewById(R.id.llResumoAliquota_manteritem).setVisibility(LinearLayout.VISIBLE);
                }
            }
        }
    }

    /**
     * Scores the charged price against cost through RepositorioPrecoCusto, colors the label from
     * the score row and sets scoreAbaixoPermitido from its blocked flag. It then scores the whole
     * order.
     */
    private void apresentaPrecoCusto() {
        if ((Pedido.permiteCalcularPrecoCusto) && (precoCusto != null)) {
            BigDecimal percentualCustoAtual = RepositorioPrecoCusto.instance().percentualPrecoCusto(preco, precoCusto);
            PrecoCusto custoAtual = RepositorioPrecoCusto.instance().pontuacaoPrecoCusto(percentualCustoAtual);

            if (custoAtual != null) {
                if (custoAtual.bloqueado == 1) {
                    scoreAbaixoPermitido = true;
                } else {
                    scoreAbaixoPermitido = false;
                }
                StateListDrawable fd = new StateListDrawable();
                try {
                    // cor is r,g,b text. Any parse error gives a black background and leaves the
                    // text color unchanged.
                    String[] corValores = custoAtual.cor.split(",");
                    int cor = Color.rgb(Integer.valueOf(corValores[0]),
                            Integer.valueOf(corValores[1]),
                            Integer.valueOf(corValores[2]));
                    ColorDrawable cd = new ColorDrawable(cor);
                    fd.addState(new int[]{}, cd);
                    // White text is used only on a pure black background.
                    if (cor == Color.BLACK)
                        tvPrecoCusto.setTextColor(Color.WHITE);
                    else
                        tvPrecoCusto.setTextColor(Color.BLACK);
                } catch (Throwable e) {
                    ColorDrawable cd = new ColorDrawable(Color.BLACK);
                    fd.addState(new int[]{}, cd);
                }

                tvPrecoCusto.setBackgroundDrawable(fd);

                tvPrecoCusto.setText(custoAtual.codigo);
            }

            PrecoCusto custoPedido = null;
            try {
                // The order score is a quantity-weighted average of cost percentages, with
                // precoCustoPedido.desconto treated as the accumulated percentage times quantity.
                // Example: 10 units summing 500 plus 5 units at 80 gives 900 over 15, which is 60.
                // Any exception, such as a null aggregate or a zero total quantity, skips the
                // order label.
                BigDecimal qtdPedido = quantidade.add(precoCustoPedido.quantidade);
                BigDecimal precoPedido = precoCustoPedido.desconto.add(percentualCustoAtual.multiply(quantidade).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));
                BigDecimal custoPedidoAtual = precoPedido.divide(qtdPedido, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
                custoPedido = RepositorioPrecoCusto.instance().pontuacaoPrecoCusto(custoPedidoAtual);
            } catch (Exception e) {
                custoPedido = null;
            }

            if (custoPedido != null) {
                StateListDrawable fd = new StateListDrawable();
                try {
                    String[] corValores = custoPedido.cor.split(",");
                    int cor = Color.rgb(Integer.valueOf(corValores[0]),
                            Integer.valueOf(corValores[1]),
                            Integer.valueOf(corValores[2]));
                    ColorDrawable cd = new ColorDrawable(cor);
                    fd.addState(new int[]{}, cd);
                    if (cor == Color.BLACK)
                        tvPrecoCustoPedido.setTextColor(Color.WHITE);
                    else
                        tvPrecoCustoPedido.setTextColor(Color.BLACK);
                } catch (Throwable e) {
                    ColorDrawable cd = new ColorDrawable(Color.BLACK);
                    fd.addState(new int[]{}, cd);
                }
                tvPrecoCustoPedido.setBackgroundDrawable(fd);
                tvPrecoCustoPedido.setText(custoPedido.codigo);
            }
        } else {
            tvPrecoCusto.setHeight(0);
            tvPrecoCusto.setVisibility(TextView.INVISIBLE);
            tvPrecoCustoPedido.setHeight(0);
            tvPrecoCustoPedido.setVisibility(TextView.INVISIBLE);
        }
    }

    /**
     * Integer converted at the operation scale. It is used for widths and picker values.
     */
    private static BigDecimal bigDecimal(int obj) {
        return new BigDecimal("" + obj).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
    }

    /**
     * Trims and truncates to Util.casasDecimaisOperacao() places. Null or blank text returns null,
     * and non-numeric text throws NumberFormatException.
     */
    private static BigDecimal bigDecimal(String str) {
        if ((str != null) && (str.trim().length() > 0))
            return new BigDecimal(str.trim()).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
        else
            return null;
    }

    /**
     * Returns the sign of the remainder, so 0 means obj is a multiple of mod. For example, 20 mod 6
     * and 1.5 mod 1 both give 1. An exception, such as a zero divisor, yields 0.
     */
    private static int mod(BigDecimal obj, BigDecimal mod) {
        int resto = 0;
        try {
            resto = obj.remainder(mod).signum();
        } catch (Exception e) {
        }
        return resto;
    }

    private BigDecimal apresentarImpostos() {

        // Each tax is total times rate over 100: a total of 200.00 at ST 10 gives 20.00.
        // Produto_ArredondarImpostos selects half-up rounding instead of truncation.
        BigDecimal valorST = total.multiply(aliquotaST.divide(BigDecimal.TEN).divide(BigDecimal.TEN)).setScale(Util.casasDecimaisOperacao(), (Parametros.Produto_ArredondarImpostos ? BigDecimal.ROUND_HALF_UP : BigDecimal.ROUND_DOWN));
        BigDecimal valorIPI = total.multiply(aliquotaIPI.divide(BigDecimal.TEN).divide(BigDecimal.TEN)).setScale(Util.casasDecimaisOperacao(), (Parametros.Produto_ArredondarImpostos ? BigDecimal.ROUND_HALF_UP : BigDecimal.ROUND_DOWN));

        // Total Impostos
        if (Parametros.Pedido_CalcularST == true) {
            tvPrecoST.setText("ST (" + Formatador.formataValor(aliquotaST.toString()) + "%): R$ " + Formatador.formataValor(valorST.toString()));
        } else {
            tvPrecoST.setText("");
            tvPrecoST.setHeight(0);
        }
        if (Parametros.Pedido_CalcularIPI == true) {
            tvPrecoIPI.setText("IPI (" + Formatador.formataValor(aliquotaIPI.toString()) + "%): R$ " + Formatador.formataValor(valorIPI.toString()));
        } else {
            tvPrecoIPI.setText("");
            tvPrecoIPI.setHeight(0);
        }
        // The combined line appears only when both ST and IPI are calculated. Hidden lines
        // collapse to zero height.
        if ((Parametros.Pedido_CalcularIPI == true) && (Parametros.Pedido_CalcularST == true)) {
            tvPrecoImpostos.setText("Impostos: R$ " + Formatador.formataValor(valorST.add(valorIPI).toString()));
        } else {
            tvPrecoImpostos.setText("");
            tvPrecoImpostos.setHeight(0);
        }
        // Total with both rates added: 200.00 with ST 10 and IPI 5 gives 230.00.
        totalImpostos = total.multiply(aliquotaIPI.add(aliquotaST).divide(BigDecimal.TEN).divide(BigDecimal.TEN).add(BigDecimal.ONE)).setScale(Util.casasDecimaisOperacao(), (Parametros.Produto_ArredondarImpostos ? BigDecimal.ROUND_HALF_UP : BigDecimal.ROUND_DOWN));
        tvTotalImpostos.setText("Total+Impostos: R$ " + Formatador.formataValor(totalImpostos.toString()));

        // Total Geral Impostos
        String valorImposto = RepositorioRascunhoPedidoItens.instance().consultarValorImpostosPedidoRascunho(numeroPedido, (alteracaoItem ? idItem : 0), ufVenda);
        // The other items' tax-inclusive value, leaving out this item's own row in edit mode (id 0
        // otherwise), plus this item. A null sum counts as zero. The result is returned for the
        // comparison in recalcularValores.
        if (valorImposto == null)
            valorImposto = "0";
        BigDecimal totalGeralImpostos = new BigDecimal(valorImposto).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).add(totalImpostos);
        tvTotalGeralImpostos.setText("Total Pedido\n+ Impostos:\nR$ " + Formatador.formataValor(totalGeralImpostos.toString()));

        return totalGeralImpostos;
    }

    /**
     * Shows the order total and its negotiation flex: the amount charged above or below table
     * price across all items including this one, and that amount as a percentage of the
     * table-price value.
     */
    private BigDecimal apresentarFlex() {
        String valorPedidoFlex = RepositorioRascunhoPedidoItens.instance().consultarValorPedidoRascunho(numeroPedido, (alteracaoItem) ? idItem : 0);
        if (valorPedidoFlex == null)
            valorPedidoFlex = "0";
        BigDecimal totalPedido = new BigDecimal(valorPedidoFlex).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).add(total);

        String valorFlex = RepositorioRascunhoPedidoItens.instance().consultarFlexPedidoRascunho(numeroPedido, (alteracaoItem) ? idItem : 0);
        if (valorFlex == null)
            valorFlex = "0";
        // Flex adds this item's total minus table price times quantity to the other items' stored
        // flex.
        BigDecimal valorFlexPedido = new BigDecimal(valorFlex).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).add(total).
                subtract(precoTabela.multiply(bigDecimal("" + quantidade).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN)));

        BigDecimal percentualFlex = BigDecimal.ZERO.abs();
        // The percentage is flex times 100 over order total minus flex, that is, over the table
        // value. A total of 90.00 with flex -10.00 gives -1000 over 100, which is -10%. It stays 0
        // for an empty order.
        if (totalPedido.compareTo(BigDecimal.ZERO) != 0) {
            percentualFlex = (valorFlexPedido.multiply(cem).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).
                    divide(totalPedido.add(valorFlexPedido.negate()), Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));
        }

        tvTotalGeral.setText("R$ " + Formatador.formataValor(totalPedido.toString()));
        tvFlexGeral.setText("Negociação (" + Formatador.formataValor(percentualFlex.toString()) + "%):\nR$ " + Formatador.formataValor(valorFlexPedido.toString()));

        return totalPedido;
    }

    /**
     * Margin is 100 times (1 minus reference over charged): reference 8.00 at price 10.00 is 20%.
     * The order margin uses summed reference and charged totals, and the item margin uses unit
     * prices.
     */
    private void apresentarMargem() {
        String valorPedidoFlex = RepositorioRascunhoPedidoItens.instance().consultarValorPedidoRascunho(numeroPedido, (alteracaoItem) ? idItem : 0);
        if (valorPedidoFlex == null)
            valorPedidoFlex = "0";
        BigDecimal totalPedido = new BigDecimal(valorPedidoFlex).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).add(total);

        valorPedidoFlex = RepositorioRascunhoPedidoItens.instance().consultarValorReferenciaPedidoRascunho(numeroPedido, (alteracaoItem) ? idItem : 0);
        if (valorPedidoFlex == null)
            valorPedidoFlex = "0";
        BigDecimal totalReferencia = new BigDecimal(valorPedidoFlex).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).
                add(precoReferencia.multiply(bigDecimal("" + quantidade).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN)));

        BigDecimal percentualMargemFlex = BigDecimal.ZERO.abs();
        if (totalPedido.compareTo(BigDecimal.ZERO) != 0) {
            // The ratio is divided at twice the operation scale before truncating, so the
            // percentage keeps its decimals.
            percentualMargemFlex = cem.multiply(BigDecimal.ONE.subtract(totalReferencia.divide(totalPedido,
                    Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN))).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
        }

        BigDecimal percentualMargem = BigDecimal.ZERO.abs();
        // Guarded by a non-zero item total, while the division itself is by the unit price.
        if (total.compareTo(BigDecimal.ZERO) != 0) {
            percentualMargem = cem.multiply(BigDecimal.ONE.subtract(precoReferencia.divide(preco,
                    Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN))).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
        }

        tvMargem.setVisibility(TextView.VISIBLE);
        tvMargem.setText("Margem: " + Formatador.formataValor(percentualMargem.toString()) + " % ");

        tvTotalGeral.setText("R$ " + Formatador.formataValor(totalPedido.toString()));
        tvFlexGeral.setText("Margem: " + Formatador.formataValor(percentualMargemFlex.toString()) + " %\n");
    }

}
