/*
 * Shows the order-return history as a list that can be filtered by client text, by order status
 * from a spinner and by a cut toggle. Each filter change calls preencherListaPedidosHistorico,
 * which reads the three filter fields, queries the repositories and replaces the list adapter.
 * onResume first clears the static state of PedidoHistoricoSimpleAdapter and rebuilds the status
 * spinner, which registers status colours in that adapter, before it loads the list. Failures are
 * not thrown; they set the static abaHistoricoComErro flag.
 */
package raldetec.argos.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.FiltroStatusPedidoAdapter;
import raldetec.argos.adapter.PedidoHistoricoSimpleAdapter;
import raldetec.argos.bd.RepositorioRetornoPedido;
import raldetec.argos.bd.RepositorioStatusPedido;
import raldetec.argos.util.Parametros;

public class ConsultaPedidoFragmentRetornos extends ArgosFragment {

    private View rootView;

    /**
     * Public and static, so other code can see whether this tab failed; it is set by the catch
     * blocks of both fill methods and cleared only in onCreateView.
     */
    public static boolean abaHistoricoComErro = false;
    private ListView lvListaHistoricoPedidos;
    private FiltroStatusPedidoAdapter ssaFiltro;
    private PedidoHistoricoSimpleAdapter saLinhaPedidoHistoricoPreenchida;
    private EditText etFiltroCliente;
    /**
     * Null means no client filter; it only holds text when the field has at least two characters.
     */
    private String textoPesquisa;
    private Spinner sFiltroStatus;
    private String statusPedido = "";
    private ToggleButton tbFiltroCorte;
    /**
     * Mirrors the cut toggle and is passed to both list queries.
     */
    private boolean comCorte = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reset on each view creation so the flag only reflects failures of the current view.
        abaHistoricoComErro = false;

        rootView = inflater.inflate(R.layout.fragment_consulta_pedido_retornos,
                container, false);

        setHasOptionsMenu(false);

        lvListaHistoricoPedidos = (ListView)rootView.findViewById(R.id.lvHistoricoPedidos_consultapedidos);

        etFiltroCliente = (EditText)rootView.findViewById(R.id.etFiltro_consultapedidos);
        sFiltroStatus = (Spinner)rootView.findViewById(R.id.sFiltro_consultapedidos);
        tbFiltroCorte = (ToggleButton)rootView.findViewById(R.id.tbFiltroCorte_consultapedidos);

        etFiltroCliente.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) { }
            public void beforeTextChanged(CharSequence arg0, int arg1,  int arg2, int arg3) { }
            // Example: typing "a" does nothing, typing "ab" sets the filter and reloads, and
            // deleting back to "a" clears it and reloads once.
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                if(etFiltroCliente.getText().length() >= 2){
                    textoPesquisa = etFiltroCliente.getText().toString();
                    PedidoHistoricoSimpleAdapter.setTextoPesquisado(textoPesquisa);
                    preencherListaPedidosHistorico();
                } else {
                    // The null check stops repeated reloads while the text stays under two
                    // characters after the filter has already been cleared.
                    if(textoPesquisa != null){
                        textoPesquisa = null;
                        PedidoHistoricoSimpleAdapter.setTextoPesquisado(textoPesquisa);
                        preencherListaPedidosHistorico();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before preencherFiltroStatus, which refills the adapter's colour map through
        // adicionaHashCorStatus, and before the list is rebuilt.
        PedidoHistoricoSimpleAdapter.destroiHashs();
        preencherFiltroStatus();
        preencherListaPedidosHistorico();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the spinner entries from the status cursor (column 0 code, 1 description, 2 colour)
     * and attaches the spinner and toggle listeners.
     */
    private void preencherFiltroStatus(){
        try
        {
            ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
            Cursor listaStatusPedido = RepositorioStatusPedido.instance().listarStatusPedido();

            // With a null cursor neither synthetic entry is added, so the spinner gets an empty
            // list.
            if (listaStatusPedido != null){
                // The empty code makes preencherListaPedidosHistorico run both queries.
                HashMap<String, String> status0 = new HashMap<String, String>();

                status0.put(RepositorioStatusPedido.COL_Codigo, "");
                status0.put(RepositorioStatusPedido.COL_Descricao, "TODOS");
                status0.put(RepositorioStatusPedido.COL_Cor, null);
                PedidoHistoricoSimpleAdapter.adicionaHashCorStatus("", null);
                mylist.add(status0);

                HashMap<String, String> status00 = new HashMap<String, String>();
                // A null code makes preencherListaPedidosHistorico run only the query without
                // status.
                status00.put(RepositorioStatusPedido.COL_Codigo, null);
                status00.put(RepositorioStatusPedido.COL_Descricao, "SEM RETORNO");
                status00.put(RepositorioStatusPedido.COL_Cor, null);
                PedidoHistoricoSimpleAdapter.adicionaHashCorStatus("", null);
                mylist.add(status00);

                // Colunas: 0 = código, 1 = descrição, 2 = cor
                while(listaStatusPedido.moveToNext()){
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(RepositorioStatusPedido.COL_Codigo, listaStatusPedido.getString(0));
                    map.put(RepositorioStatusPedido.COL_Descricao, listaStatusPedido.getString(1));
                    map.put(RepositorioStatusPedido.COL_Cor, listaStatusPedido.getString(2));
                    PedidoHistoricoSimpleAdapter.adicionaHashCorStatus(listaStatusPedido.getString(0), listaStatusPedido.getString(2));
                    mylist.add(map);
                }
                listaStatusPedido.close();
            }

            // Keys and view ids pair up by position: code, description, colour.
            ssaFiltro = new FiltroStatusPedidoAdapter(mcontext, mylist, R.layout.linhafiltro_statuspedido,
                    new String[] {
                    RepositorioStatusPedido.COL_Codigo,
                    RepositorioStatusPedido.COL_Descricao,
                    RepositorioStatusPedido.COL_Cor
            },
            new int[]
            {
                    R.id.tvCodigo_linhafiltrostatuspedido,
                    R.id.tvDescricao_linhafiltrostatuspedido,
                    R.id.tvCor_linhafiltrostatuspedido
            });

            sFiltroStatus.setAdapter(ssaFiltro);

            sFiltroStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // Setting the adapter fires one selection callback, which this flag skips; since a
                // new listener is installed on each resume, that first callback is skipped every
                // time.
                private boolean inicializacao = true;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                    if (inicializacao)
                        inicializacao = false;
                    else {
                        HashMap<String, String> codigoStatus = (HashMap<String, String>)sFiltroStatus.getAdapter().getItem(position);
                        // Stores "", null or a status code, which selects the query branches in
                        // preencherListaPedidosHistorico.
                        statusPedido = codigoStatus.get(RepositorioStatusPedido.COL_Codigo);
                        preencherListaPedidosHistorico();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            // Replaces any listener set on an earlier resume, so a toggle change reloads the list
            // only once.
            tbFiltroCorte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                    comCorte = isChecked;
                    preencherListaPedidosHistorico();
                }
            });
        }
        catch(Throwable ee)
        {
            // A failure here can leave the spinner without an adapter or without listeners.
            abaHistoricoComErro = true;
        }
    }

    /**
     * Builds the list rows from up to two queries. Example: with statusPedido "" both branches run
     * and the rows without status come first, followed by the rows from the query with status.
     */
    private void preencherListaPedidosHistorico() {
        try
        {
            ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

            if (statusPedido == null || statusPedido.length() == 0) {							 // Comparando com NULL ou vazio. statusPedido = "" significa "TODOS."
                // The ArgosPedidos.db3 file is attached only for the length of this query and
                // detached right after the cursor is read.
                Repositorio.attach("ArgosPedidos.db3", "Argos.db3", "/data/data/raldetec.argos/databases/");		 // Essa consulta só é feita quando statusPedido é NULL ou "".
                Cursor listaPedidos = RepositorioRetornoPedido.instance().consultarPedidosHistoricoSemStatus(textoPesquisa, statusPedido, comCorte);

                if (listaPedidos != null) {
                    while (listaPedidos.moveToNext()) {
                        mylist.add(retornaRegistro(listaPedidos));
                    }
                    listaPedidos.close();
                }
                Repositorio.detach("ArgosPedidos.db3");
            }

            if (statusPedido != null) {
                Cursor listaPedidos = RepositorioRetornoPedido.instance().consultarPedidosHistoricoComStatus(textoPesquisa, statusPedido, comCorte);

                if (listaPedidos != null) {
                    if (listaPedidos.getCount() != 0) {
                        while (listaPedidos.moveToNext()) {
                            mylist.add(retornaRegistro(listaPedidos));
                        }
                    }
                    listaPedidos.close();
                }
            }

            // Keys and view ids pair up by position; the activity cast fails if the fragment sits
            // in another activity, and that failure is caught below.
            saLinhaPedidoHistoricoPreenchida = new PedidoHistoricoSimpleAdapter(mcontext, mylist, R.layout.linhapedidohistorico,
                    new String[] {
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
                    "auxValorAtendido",
                    "formaPagamento"
            },
            new int[]
            {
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
                    R.id.tvAuxValorAtendido_linhapedidohistorico,
                    R.id.tvPagamento_linhapedidohistorico
            },
            (ConsultaPedidoActivity)getActivity());

            lvListaHistoricoPedidos.setAdapter(saLinhaPedidoHistoricoPreenchida);
        }
        catch (Throwable ee)
        {
            // On failure the list keeps its previous adapter, if any.
            abaHistoricoComErro = true;
        }
    }

    /**
     * Maps one cursor row to the keys used by the list adapter. Column layout: 0 number, 1 date, 2
     * status, 3 returned total, 4 total, 5 note, 6 client code, 7 tax id, 8 and 9 client names, 11
     * order date, 12 ERP order, 13 payment method.
     */
    private HashMap<String, String> retornaRegistro(Cursor cursor)
    {
        String nomeClienteExibir, outraDescExibir;

        // Colunas 8 e 9: os dois nomes do cliente, trocados conforme o parâmetro de exibição
        if (Parametros.Cliente_NomeExibicao == 'R') {
            nomeClienteExibir = cursor.getString(8);
            outraDescExibir = cursor.getString(9);
        } else {
            nomeClienteExibir = cursor.getString(9);
            outraDescExibir = cursor.getString(8);
        }

        HashMap<String, String> map = new HashMap<String, String>();

        // Both dates are parsed from "yyyy-MM-dd HH:mm:ss" text and shown as "dd/MM/yy".
        map.put("dataPedido", DataUtil.formataData(DataUtil.transformaDate(cursor.getString(11), "yyyy-MM-dd HH:mm:ss"), "dd/MM/yy"));
        map.put("data", DataUtil.formataData(DataUtil.transformaDate(cursor.getString(1), "yyyy-MM-dd HH:mm:ss"), "dd/MM/yy"));
        map.put("codigoCliente", cursor.getString(6) + " - ");

        // A blank chosen name blanks all three client fields, but the code and its " - " suffix
        // are still shown.
        if (nomeClienteExibir != null && nomeClienteExibir.trim().length() > 0){
            map.put("cliente", nomeClienteExibir);
            map.put("cnpjCliente", cursor.getString(7));
            map.put("outraDescricaoCliente", outraDescExibir);
        } else {
            map.put("cliente", "");
            map.put("cnpjCliente", "");
            map.put("outraDescricaoCliente","");
        }

        map.put("numero", cursor.getString(0));
        String tempTotal = Formatador.formataValor(cursor.getDouble(4));
        // A total whose formatted text is null or exactly "0.00" is shown as ERRO.
        map.put("total", tempTotal == null || tempTotal.equals("0.00") ? "ERRO" : tempTotal);

        String retornoTotal = cursor.getString(3);

        // Example: a total of 150.0 and a returned total of 120.0 give 150 > 120, so the row gets
        // the "vermelho" mark; equal values leave it empty.
        if (retornoTotal != null)
        {
            map.put("atendido", Formatador.formataValor(retornoTotal));
            map.put("auxValorAtendido", "");

            // If either value cannot be parsed as a number, the mark stays as the empty string set
            // above.
            try	{
                // Total do pedido maior que o atendido: destaca em vermelho
                if (Double.valueOf(cursor.getString(4)) > Double.valueOf(cursor.getString(3))) {
                    map.put("auxValorAtendido", "vermelho");
                }
            } catch (Exception e) {
            }
        }
        else
        {
            // In this branch the auxValorAtendido key is never put into the map.
            map.put("atendido", "Sem retorno");
        }

        map.put("observacao", cursor.getString(5));
        map.put("status", cursor.getString(2));
        map.put("pedidoERP", cursor.getString(12));
        map.put("formaPagamento", cursor.getString(13));

        return map;
    }
}
