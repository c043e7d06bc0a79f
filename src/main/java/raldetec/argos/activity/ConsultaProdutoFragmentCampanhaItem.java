/*
 * Shows a dialog listing the products of one sales campaign, priced against the current draft
 * order's price table. The user can type quantities, auto-fill group minimums, save the quantities
 * into the draft, or remove the campaign from it. onCreateDialog reads the draft, loads the
 * quantities already saved for this campaign, then builds one row map per product from the
 * campaign cursor and hands the maps to CampanhaItemSimpleAdapter. The typed quantities live in
 * the adapter's static hashQuantidades, keyed by row position, and both the fill and save handlers
 * read them back by that same position. Saving checks each group's total against its min/max and
 * rejects products already in the order outside this campaign, then replaces the campaign's draft
 * items.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.CampanhaItemSimpleAdapter;
import raldetec.argos.bd.RepositorioCampanha;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.bd.RepositorioRascunhoPedidoItens;
import raldetec.argos.bd.RepositorioTabelaPreco;
import raldetec.argos.entity.RascunhoPedido;
import raldetec.argos.entity.RascunhoPedidoItem;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class ConsultaProdutoFragmentCampanhaItem extends DialogFragment {

    /**
     * Draft order number, stamped on every item the save button inserts.
     */
    private String numeroPedido;
    /**
     * Price table of the draft after formatarCodigoTabelaPreco; it filters the campaign query and
     * is stored on each saved item.
     */
    private int tabelaReferencia;
    private String descricaoCampanha;
    /**
     * Campaign code from the arguments; it filters the saved-quantity lookup and the campaign
     * query, and it drives the delete.
     */
    private String codigoCampanha;
    /**
     * Row maps in display order. Index i here is the same index i used in
     * CampanhaItemSimpleAdapter.hashQuantidades, which both button handlers depend on. Static, so
     * it is shared by every instance and replaced on each onCreateDialog.
     */
    private static List<HashMap<String, String>> campanhas;
    /**
     * Product code to quantity string already saved in the draft for this campaign; must be filled
     * before campanhas, because consultarItensCampanha reads it.
     */
    private static HashMap<String, String> qtdItens;

    /**
     * No-argument constructor the framework uses when recreating the fragment; the campaign values
     * then come only from the arguments bundle.
     */
    public ConsultaProdutoFragmentCampanhaItem() {
    }

    /**
     * Both values are read back from the arguments in onCreateDialog, not from fields.
     */
    public ConsultaProdutoFragmentCampanhaItem(String codigoCampanha, String descricaoCampanha) {
        // Kept in the arguments, so a fragment that the system recreates gets them back.
        Bundle argumentos = new Bundle();
        argumentos.putString("codigoCampanha", codigoCampanha);
        argumentos.putString("descricaoCampanha", descricaoCampanha);
        setArguments(argumentos);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds the whole dialog. The order matters: the arguments set codigoCampanha, the draft sets
     * the order number and price table, and then the saved quantities are loaded before the rows
     * that display them.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_consulta_produto_campanha_item, null);
        codigoCampanha = getArguments().getString("codigoCampanha");
        descricaoCampanha = getArguments().getString("descricaoCampanha");
        RascunhoPedido rascunho = RepositorioRascunhoPedido.instance().consultarRascunhoPedido();
        numeroPedido = rascunho.getNumero();
        tabelaReferencia = RepositorioTabelaPreco.instance().formatarCodigoTabelaPreco(rascunho.getCodigoTabelaPreco());
        // Runs before consultarItensCampanha because that method fills each row's quantity from
        // qtdItens.
        qtdItens = consultarQuantidadeItensCampanhaRascunho();
        campanhas = consultarItensCampanha();
        // Starting quantity for each row position, taken from the key that consultarItensCampanha
        // fills with the saved quantity or an empty string; the adapter receives it as its initial
        // values.
        final HashMap<Integer, String> qtds = new HashMap<>();
        for (int i = 0; i < campanhas.size(); i++)
            qtds.put(i, campanhas.get(i).get("2131296434"));

        EditText etQtdTmp = (EditText) view.findViewById(R.id.etQuantidadeTemp_consultaprodutoitem);
        // When this field gains focus the soft keyboard is hidden right away.
        etQtdTmp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0); // hide
                }
            }
        });

        //adiciona listview
        final ListView lvCampanhaItens = (ListView) view.findViewById(R.id.lvCampanhaItens_consultaprodutoitem);
        // Lets focusable children inside the rows, such as the quantity edit field, take focus, so
        // quantities can be typed in the list.
        lvCampanhaItens.setItemsCanFocus(true);
        // The key array and the view-id array are matched by index: each row map's value under a
        // key is shown in the view at the same position. Key 2131296434 is paired with
        // etQuantidade, whose starting text comes from qtds.
        final CampanhaItemSimpleAdapter adapter = new CampanhaItemSimpleAdapter(getContext(), campanhas, R.layout.linhacampanhaitem,
                new String[]{
                        "2131296875",
                        "2131296867",
                        "2131297178",
                        "2131297202",
                        "2131297201",
                        "2131297182",
                        "2131296922",
                        "2131297155",
                        "2131297213",
                        "2131297212",
                        "2131296874",
                        "2131296931",
                        "2131297218",
                        "2131296434",
                        "2131296890",
                        "2131296913"
                },
                new int[]{R.id.tvCodigoProduto_linhacampanhaitem,
                        R.id.tvCodigoApresentacao_linhacampanhaitem,
                        R.id.tvPrecoFormatado_linhacampanhaitem,
                        R.id.tvPreco_linhacampanhaitem,
                        R.id.tvPrecoTabela_linhacampanhaitem,
                        R.id.tvPrecoReferencia_linhacampanhaitem,
                        R.id.tvDesconto_linhacampanhaitem,
                        R.id.tvPeso_linhacampanhaitem,
                        R.id.tvQtdMin_linhacampanhaitem,
                        R.id.tvQtdMax_linhacampanhaitem,
                        R.id.tvCodigoProdutoPrincipal_linhacampanhaitem,
                        R.id.tvDescricao_linhacampanhaitem,
                        R.id.tvQuantidadeIntervalo_linhacampanhaitem,
                        R.id.etQuantidade_linhacampanhaitem,
                        R.id.tvCorDestaque_linhacampanhaitem,
                        R.id.tvDescontoFormatado_linhacampanhaitem
                }, qtds);
        lvCampanhaItens.setAdapter(adapter);

        // Fill button: raises every group whose typed total is below its minimum.
        Button bPreencherCampanha = (Button) view.findViewById(R.id.bPreencherCampanha_consultaprodutoitem);
        bPreencherCampanha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, Integer> items = new HashMap<>();                   //item produto principal, posição inicial
                HashMap<String, String> itemsMin = new HashMap<>();                 //item produto principal, quantidade mínima
                HashMap<String, BigDecimal> itemsQtd = new HashMap<>();             //item produto, quantidade
                List<RascunhoPedidoItem> params = new ArrayList<>();                //lista a ser adicionada

                // A group is a principal product plus any second products, all tagged with the
                // principal's code under key 2131296874. The first row of each group records its
                // position and minimum, and positive typed quantities are summed per group.
                for (int i = 0; i < campanhas.size(); i++) {
                    HashMap<String, String> item = campanhas.get(i);
                    BigDecimal qtd = BigDecimal.ZERO;
                    String keyOrigin = item.get("2131296874");
                    if (!items.containsKey(keyOrigin)) {
                        items.put(keyOrigin, i);
                        itemsMin.put(keyOrigin, item.get("2131297213"));
                    }

                    //verifica se contem o produto no hash
                    if (CampanhaItemSimpleAdapter.hashQuantidades.containsKey(i)) {
                        // Blank entries convert to null and are skipped by the next check, as are
                        // zero and negative quantities.
                        qtd = bigDecimal(CampanhaItemSimpleAdapter.hashQuantidades.get(i));
                    }

                    if (qtd != null && qtd.compareTo(BigDecimal.ZERO) > 0) {
                        if (itemsQtd.containsKey(keyOrigin)) {
                            itemsQtd.put(keyOrigin, itemsQtd.get(keyOrigin).add(qtd));
                        } else
                            itemsQtd.put(keyOrigin, qtd);
                    }
                }

                // For each group below its minimum, the minimum is written into the group's first
                // row, overwriting that row only. Example: minimum 10, row A typed 3, row B typed
                // 4, total 7 < 10, so row A becomes "10" and the group totals 14.
                for (String key : items.keySet()) {
                    BigDecimal minimo = bigDecimal(itemsMin.get(key));
                    BigDecimal qtd = itemsQtd.containsKey(key) ? itemsQtd.get(key) : BigDecimal.ZERO;
                    if (minimo.compareTo(qtd) > 0) {
                        // intValue drops any fraction, so a minimum of 2.50 is written as "2".
                        CampanhaItemSimpleAdapter.hashQuantidades.put(items.get(key), "" + minimo.intValue());
                    }
                }
                // Redraws the list so the rows can show the raised quantities.
                adapter.notifyDataSetChanged();
                lvCampanhaItens.refreshDrawableState();
            }
        });

        // Save button: turns the typed quantities into draft items, validates them, and replaces
        // the campaign's items in the draft.
        final Button bAdicionarItensCampanha = (Button) view.findViewById(R.id.bAtualizarItensCampanha_consultaprodutoitem);
        bAdicionarItensCampanha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //lista de itens a inserir no banco
                HashMap<String, Boolean> verificaCodigo = new HashMap<>();          //codigos
                HashMap<String, String> params = new HashMap<>();                   //item produto principal, quantidade mínima:máxima
                HashMap<String, BigDecimal> itemsQtd = new HashMap<>();             //item produto, quantidade
                List<RascunhoPedidoItem> listaParams = new ArrayList<>();

                // Each row with a positive quantity becomes one draft item, its quantity is added
                // to its group's total, and its trimmed code is recorded for the duplicate check
                // below.
                for (int i = 0; i < campanhas.size(); i++) {
                    final HashMap<String, String> item = campanhas.get(i);
                    BigDecimal qtd = BigDecimal.ZERO;
                    String keyOrigin = item.get("2131296874");
                    if (!params.containsKey(keyOrigin)) {
                        // Stored as "min:max" and split on ":" again during validation. A blank
                        // maximum is stored as 0, no upper bound, as the row shows it.
                        String qtdMaxima = item.get("2131297212");
                        params.put(keyOrigin, item.get("2131297213") + ":" +
                                (qtdMaxima == null || qtdMaxima.trim().length() == 0 ? "0" : qtdMaxima));
                    }

                    //verifica se contem o produto no hash
                    if (CampanhaItemSimpleAdapter.hashQuantidades.containsKey(i)) {
                        qtd = bigDecimal(CampanhaItemSimpleAdapter.hashQuantidades.get(i));
                    }

                    if (qtd != null && qtd.compareTo(BigDecimal.ZERO) > 0) {
                        RascunhoPedidoItem rascpi = new RascunhoPedidoItem();
                        rascpi.setNumeroPedido(numeroPedido);
                        rascpi.setTabelaPreco(tabelaReferencia);
                        rascpi.setUUID(Util.retornaUUID(numeroPedido));
                        rascpi.setCampanha(codigoCampanha);
                        // The item's price is the discounted price computed in
                        // consultarItensCampanha; the table price is the undiscounted cursor
                        // value.
                        rascpi.setCodigoProduto(item.get("2131296875"));
                        rascpi.setDesconto(bigDecimal(item.get("2131296922")));
                        rascpi.setPeso(bigDecimal(item.get("2131297155")));
                        rascpi.setPreco(bigDecimal(item.get("2131297202")));
                        rascpi.setPrecoTabela(bigDecimal(item.get("2131297201")));
                        rascpi.setPrecoReferencia(bigDecimal(item.get("2131297182")));
                        rascpi.setApresentacao(item.get("2131296867"));
                        rascpi.setQuantidade(qtd);

                        if (itemsQtd.containsKey(keyOrigin))
                            itemsQtd.put(keyOrigin, itemsQtd.get(keyOrigin).add(qtd));
                        else
                            itemsQtd.put(keyOrigin, qtd);

                        verificaCodigo.put(item.get("2131296875").trim(), true);
                        listaParams.add(rascpi);
                    }
                }

                boolean valida = true;
                // A group passes when its total is at least the minimum and, if the maximum is
                // above zero, at most the maximum. Example: min 5, max 0, total 12 passes; min 5,
                // max 10, total 12 fails. A group with nothing typed totals 0, so it fails
                // whenever its minimum is above zero. The loop stops at the first failing group.
                for (String key : params.keySet()) {
                    String qtdMinima_qtdMaxima = params.get(key);
                    BigDecimal qtdMinima = bigDecimal(qtdMinima_qtdMaxima.split(":")[0]);
                    BigDecimal qtdMaxima = bigDecimal(qtdMinima_qtdMaxima.split(":")[1]);
                    BigDecimal qtd = BigDecimal.ZERO;
                    if (itemsQtd.containsKey(key))
                        qtd = itemsQtd.get(key);

                    if (qtd.compareTo(qtdMinima) >= 0 && !(qtd.compareTo(qtdMaxima) > 0 && qtdMaxima.compareTo(BigDecimal.ZERO) > 0)) {
                        continue;
                    } else {
                        valida = false;
                        break;
                    }
                }

                if (valida) {
                    String products = null;
                    // In the draft's items, column 2 is the product code and column 12 the
                    // campaign code. A selected product already present with no campaign, or with
                    // a different one, is collected into products.
                    Cursor itensPedido = RepositorioRascunhoPedidoItens.instance().listarItensRascunhoPedido();
                    if (itensPedido != null) {
                        while (itensPedido.moveToNext()) {
                            if (verificaCodigo.containsKey(itensPedido.getString(2).trim())) {
                                if (itensPedido.getString(12) == null ||
                                        itensPedido.getString(12).trim().length() == 0 ||
                                        !codigoCampanha.equals(itensPedido.getString(12).trim())) {
                                    if (products == null)
                                        products = itensPedido.getString(2).trim();
                                    else
                                        products += ", " + itensPedido.getString(2).trim();
                                }
                            }
                        }
                        itensPedido.close();
                    }

                    // Only with no conflicts: the campaign's existing items are deleted first,
                    // then the new list is inserted, so saving replaces rather than adds. If
                    // nothing was typed and every group allows zero, this only removes the
                    // campaign's items.
                    if (products == null) {
                        RepositorioRascunhoPedidoItens.instance().excluirCampanhaRascunhoPedidoItem(codigoCampanha);
                        for (RascunhoPedidoItem rascunhoItem : listaParams)
                            RepositorioRascunhoPedidoItens.instance().inserirRascunhoPedidoItem(rascunhoItem);

                        // Goes back and then finishes the hosting activity, closing the dialog
                        // with it.
                        getActivity().onBackPressed();
                        getActivity().finish();
                    } else {
                        // Lists the conflicting product codes, comma-separated.
                        Toast.makeText(getActivity(), "Existe(m) produto(s) selecionado(s) que já faz(em) parte do pedido: " + products, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "As quantidades mínimas e máximas estão incorretas", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Delete button: removes all of this campaign's draft items at once, without asking for
        // confirmation.
        final Button bExcluirItensCampanha = (Button) view.findViewById(R.id.bExcluirItensCampanha_consultaprodutoitem);
        bExcluirItensCampanha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RepositorioRascunhoPedidoItens.instance().excluirCampanhaRascunhoPedidoItem(codigoCampanha);
                getActivity().onBackPressed();
                getActivity().finish();
            }
        });

        // In display mode the save and delete buttons are hidden and unclickable, while fill stays
        // usable. Otherwise, when the draft holds nothing for this campaign, there is nothing to
        // delete, so delete is hidden and save is relabelled.
        if (Constantes.situacaoRascunho == SituacaoRascunhoEnum.EXIBIR_PEDIDO) {
            bAdicionarItensCampanha.setVisibility(View.INVISIBLE);
            bAdicionarItensCampanha.setClickable(false);

            bExcluirItensCampanha.setVisibility(View.INVISIBLE);
            bExcluirItensCampanha.setClickable(false);
        } else {
            if (qtdItens.size() == 0) {
                bExcluirItensCampanha.setVisibility(View.INVISIBLE);
                bExcluirItensCampanha.setClickable(false);
                bAdicionarItensCampanha.setText("Adicionar\nItens");
            }
        }

        // The campaign description is the dialog message and the inflated layout its content.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(descricaoCampanha).setView(view);
        return builder.create();
    }

    /**
     * Builds the row maps from the campaign cursor. Columns 1–5 and 7–10 hold the principal's
     * code, description, discount, min, max, presentation, weight, price and reference price.
     * Columns 11–16 hold the second product's code, description, presentation, weight, price and
     * reference price. A principal row is added only when the code differs from the previous
     * cursor row, and each cursor row with a second product adds one row after it.
     */
    private List<HashMap<String, String>> consultarItensCampanha() {
        List<HashMap<String, String>> itensCampanha = new ArrayList<>();
        Cursor produtosCampanha = RepositorioCampanha.instance().listarItensCampanha(codigoCampanha, tabelaReferencia);
        if (produtosCampanha != null) {
            String produtoAnterior = "";
            int contador = 0;
            // Two colours, each given as a comma-separated triplet, alternate by group through
            // contador, so every row of a group shares one colour.
            String[] cores = new String[]{
                    "252,186,3",
                    "252,227,3"};

            while (produtosCampanha.moveToNext()) {
                String produto = produtosCampanha.getString(1);
                String produto2 = produtosCampanha.getString(11);
                boolean temProduto2 = (produto2 != null && !produto2.equals("") ? true : false);

                // Example: cursor rows (A,X), (A,Y), (B,none) give rows A, X, Y, B. contador is 1
                // for A's group and 2 for B's, so they get cores[1] and cores[0].
                if (!produtoAnterior.equals(produto)) {
                    contador++;

                    HashMap<String, String> itemCampanha = new HashMap<>();
                    itemCampanha.put("2131296875", produto);
                    itemCampanha.put("2131296931", produto + " - " + produtosCampanha.getString(2));

                    // A blank discount is no discount.
                    BigDecimal desconto = bigDecimal(produtosCampanha.getString(3));
                    if (desconto == null)
                        desconto = BigDecimal.ZERO;
                    BigDecimal preco;
                    preco = bigDecimal(produtosCampanha.getString(9));
                    // The rate is the discount divided by 100, truncated to twice the operation
                    // scale. Then price × rate is truncated to the operation scale and subtracted.
                    // Example with Util.casasDecimaisOperacao() returning 2: price 10.00, discount
                    // 15 gives rate 0.1500, 1.500000 truncated to 1.50, and price 8.50.
                    preco = preco.subtract(preco.multiply(desconto.divide(bigDecimal("100"), Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN)).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));
                    itemCampanha.put("2131297178", "Preço: " + Formatador.formataValor(preco.toString()));

                    String desconto1 = produtosCampanha.getString(3);
                    // The discount label is added only when the raw discount is non-blank and not
                    // the literal "0".
                    if (desconto1 != null && !desconto1.trim().equals("") && !desconto1.trim().equals("0")) {
                        desconto1 = Formatador.formataValor(desconto1);
                        itemCampanha.put("2131296913", "(DESCONTO " + desconto1 + "%)");
                    }

                    String quantidadeMinimo = produtosCampanha.getString(4);
                    String quantidadeMaximo = produtosCampanha.getString(5);
                    itemCampanha.put("2131297213", quantidadeMinimo);
                    itemCampanha.put("2131297212", quantidadeMaximo);
                    // Range text: a blank or "0" maximum gives "5 (mínimo)", otherwise "5 a 10".
                    // The raw min and max are kept separately for validation.
                    if (quantidadeMaximo == null || quantidadeMaximo.trim().equals("") || quantidadeMaximo.trim().equals("0")) {
                        quantidadeMaximo = quantidadeMinimo + " (mínimo)";
                    } else {
                        quantidadeMaximo = quantidadeMinimo + " a " + quantidadeMaximo;
                    }
                    itemCampanha.put("2131297218", quantidadeMaximo);

                    itemCampanha.put("2131296922", produtosCampanha.getString(3));
                    itemCampanha.put("2131296867", produtosCampanha.getString(7));
                    itemCampanha.put("2131297155", produtosCampanha.getString(8));
                    itemCampanha.put("2131297202", preco.toString());
                    itemCampanha.put("2131297201", produtosCampanha.getString(9));
                    itemCampanha.put("2131297182", produtosCampanha.getString(10));

                    // The saved quantity comes from qtdItens by product code. It is reformatted
                    // through Formatador only when fractional quantities are allowed; otherwise
                    // the stored string is used as is.
                    String quantidade = "";
                    if (qtdItens.containsKey(produto)) {
                        if (Parametros.Pedido_PermitirQuantidadeFracionada) {
                            quantidade = Formatador.formataValor(qtdItens.get(produto).toString());
                        } else {
                            quantidade = qtdItens.get(produto);
                        }
                    }
                    itemCampanha.put("2131296434", quantidade);
                    // The principal row's group key is its own code.
                    itemCampanha.put("2131296874", produto);

                    itemCampanha.put("2131296890", cores[contador % 2]);
                    itensCampanha.add(itemCampanha);
                }

                // The second product has its own code, price and details from columns 11–16 but
                // reuses the principal's discount and min/max, so the limits apply to the combined
                // group total.
                if (temProduto2) {
                    HashMap<String, String> itemCampanhaSegundoItem = new HashMap<>();
                    itemCampanhaSegundoItem.put("2131296875", produto2);
                    itemCampanhaSegundoItem.put("2131296931", produto2 + " - " + produtosCampanha.getString(12));

                    BigDecimal desconto = bigDecimal(produtosCampanha.getString(3));
                    if (desconto == null)
                        desconto = BigDecimal.ZERO;
                    BigDecimal preco;
                    preco = bigDecimal(produtosCampanha.getString(15));
                    preco = preco.subtract(preco.multiply(desconto.divide(bigDecimal("100"), Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN)).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));
                    itemCampanhaSegundoItem.put("2131297178", "Preço: " + Formatador.formataValor(preco.toString()));

                    String desconto2 = produtosCampanha.getString(3);
                    if (desconto2 != null && !desconto2.trim().equals("") && !desconto2.trim().equals("0")) {
                        desconto2 = Formatador.formataValor(desconto2);
                        itemCampanhaSegundoItem.put("2131296913", "(desconto " + desconto2 + "%)");
                    }

                    desconto2 = Formatador.formataValor(desconto.toString());
                    itemCampanhaSegundoItem.put("2131296913", "(desconto " + desconto2 + "%)");

                    String quantidadeMinimo = produtosCampanha.getString(4);
                    String quantidadeMaximo = produtosCampanha.getString(5);
                    itemCampanhaSegundoItem.put("2131297213", quantidadeMinimo);
                    itemCampanhaSegundoItem.put("2131297212", quantidadeMaximo);
                    if (quantidadeMaximo == null || quantidadeMaximo.trim().equals("") || quantidadeMaximo.trim().equals("0")) {
                        quantidadeMaximo = quantidadeMinimo + " (mínimo)";
                    } else {
                        quantidadeMaximo = quantidadeMinimo + " a " + quantidadeMaximo;
                    }
                    itemCampanhaSegundoItem.put("2131297218", quantidadeMaximo);
                    itemCampanhaSegundoItem.put("2131296922", produtosCampanha.getString(3));

                    itemCampanhaSegundoItem.put("2131296867", produtosCampanha.getString(13));
                    itemCampanhaSegundoItem.put("2131297155", produtosCampanha.getString(14));
                    itemCampanhaSegundoItem.put("2131297202", preco.toString());
                    itemCampanhaSegundoItem.put("2131297201", produtosCampanha.getString(15));
                    itemCampanhaSegundoItem.put("2131297182", produtosCampanha.getString(16));

                    String quantidadeSegundoItem = "";
                    if (qtdItens.containsKey(produto2)) {
                        if (Parametros.Pedido_PermitirQuantidadeFracionada) {
                            quantidadeSegundoItem = Formatador.formataValor(qtdItens.get(produto2).toString());
                        } else {
                            quantidadeSegundoItem = qtdItens.get(produto2);
                        }
                    }
                    itemCampanhaSegundoItem.put("2131296434", quantidadeSegundoItem);
                    // The group key is the principal's code, not produto2, which puts this row in
                    // the principal's group for the fill and save totals.
                    itemCampanhaSegundoItem.put("2131296874", produto);

                    // Same contador as the principal, so the same colour.
                    itemCampanhaSegundoItem.put("2131296890", cores[contador % 2]);
                    itensCampanha.add(itemCampanhaSegundoItem);
                }

                // Only the immediately previous code is compared, so a principal code that
                // reappears after another code starts a new principal row.
                produtoAnterior = produto;
            }

            produtosCampanha.close();
        }

        return itensCampanha;
    }

    /**
     * Reads this campaign's draft items, with column 0 as the product code and column 1 as the
     * quantity. A repeated code keeps the last quantity read, and a null cursor gives an empty
     * map.
     */
    private HashMap<String, String> consultarQuantidadeItensCampanhaRascunho() {
        HashMap<String, String> itensPedido = new HashMap<>();
        Cursor qtdItensRascunho = RepositorioRascunhoPedidoItens.instance().listarRascunhoPedidoItemPorCampanha(codigoCampanha);
        if (qtdItensRascunho != null) {
            while (qtdItensRascunho.moveToNext()) {
                String codigoMaterial = qtdItensRascunho.getString(0);
                String quantidadeItem = qtdItensRascunho.getString(1);
                itensPedido.put(codigoMaterial, quantidadeItem);
            }
            qtdItensRascunho.close();
        }

        return itensPedido;
    }

    /**
     * Parses a quantity or amount string, returning null for null or blank. A comma is the decimal
     * separator: only the first two comma-separated pieces are kept, commas become dots, and the
     * result is truncated to 2 decimals. Examples: "1,2345" gives 1.23, "3" gives 3.00, "1,2,3"
     * gives 1.20. Other text makes the BigDecimal constructor throw NumberFormatException.
     */
    private static BigDecimal bigDecimal(String value) {
        if (value == null || value.trim().length() <= 0)
            return null;

        String[] vlrTemp = value.split(",");
        if (vlrTemp.length > 2)
            value = vlrTemp[0] + "," + vlrTemp[1];

        value = value.replace(",", ".");
        BigDecimal bigDecimal = new BigDecimal(value.trim());
        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_DOWN);
        return bigDecimal;
    }
}
