/*
 * Reads order restriction data. consultarCombinacoes lists the ids of every RestricaoPedido row,
 * and consultarCombinacao lists the ids of rows that match the filled-in codes of a draft order.
 * consultarRestricoesPedido runs rule queries stored in RestricaoPedido2 and collects the message
 * of each rule whose result equals its expected value. The first two read Argos.db3 directly,
 * while the last works on ArgosPedidos.db3 with Argos.db3 attached only for the length of the
 * call.
 */
package raldetec.argos.bd;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mob10.android.framework.bd.Repositorio;

import raldetec.argos.entity.RascunhoPedido;

public class RepositorioRestricaoPedido extends Repositorio {
    /**
     * Shared instance, built on the first call to instance() and returned on each later call.
     */
    private static RepositorioRestricaoPedido instanciaRepositorio;
    public static String TAB_RestricaoPedido     = "RestricaoPedido";
    public static String COL_ID                  = "_id";
    public static String COL_TipoPedido          = "TipoPedido";
    public static String COL_FormaPagamento      = "FormaPagamento";
    public static String COL_Prazo               = "Prazo";
    public static String COL_TipoEntrega         = "TipoEntrega";


    /** Método que implementa o singleton de uma classe Repositorio especifica
     * @return Uma Instancia da implementação do repositório */
    public static RepositorioRestricaoPedido instance(){
        if (instanciaRepositorio == null){
            instanciaRepositorio = new RepositorioRestricaoPedido();
        }
        return instanciaRepositorio;
    }


    public Cursor consultarCombinacoes(){
        return Repositorio.getDataBase("Argos.db3").query(TAB_RestricaoPedido, new String[] {COL_ID}, null, null, null, null, null);
    }



    public Cursor consultarCombinacao(RascunhoPedido rascunho){
        // Starting from the always-true 1 = 1 lets each filter below append " AND ..." without
        // checking whether it is the first, so a draft whose four codes are all null or empty
        // matches every row.
        String where = "1 = 1";
        List<String> argumentos = new ArrayList<String>();
        // A code is filtered only when it is non-null and non-empty, and its value is added to
        // argumentos in the same order as its ? placeholder. For example, a draft with only tipo
        // pedido "V" gives "1 = 1 AND TipoPedido = ?" with the arguments ["V"].
        if (rascunho.getCodigoTipoPedido() != null && !"".equals(rascunho.getCodigoTipoPedido())){
            where += " AND " + COL_TipoPedido + " = ?";
            argumentos.add(rascunho.getCodigoTipoPedido());
        }
        if (rascunho.getCodigoFormaPagamento() != null && !"".equals(rascunho.getCodigoFormaPagamento())){
            where += " AND " + COL_FormaPagamento + " = ?";
            argumentos.add(rascunho.getCodigoFormaPagamento());
        }
        if (rascunho.getCodigoPrazo() != null && !"".equals(rascunho.getCodigoPrazo())){
            where += " AND " + COL_Prazo + " = ?";
            argumentos.add(rascunho.getCodigoPrazo());
        }
        if (rascunho.getCodigoTipoEntrega() != null && !"".equals(rascunho.getCodigoTipoEntrega())){
            where += " AND " + COL_TipoEntrega + " = ?";
            argumentos.add(rascunho.getCodigoTipoEntrega());
        }
        return Repositorio.getDataBase("Argos.db3").query(TAB_RestricaoPedido, new String[] {COL_ID}, where, argumentos.toArray(new String[argumentos.size()]), null, null, null);
    }


    public List<String> consultarRestricoesPedido(Context context){
        List<String> msgs = new ArrayList<String>();
        try {
            // The rules are read through the attached schema name, so the attach has to come
            // first, and the finally block detaches even when a query throws.
            attach("ArgosPedidos.db3", "Argos.db3", "/data/data/raldetec.argos/databases/");
            Cursor consulta = getDataBase("ArgosPedidos.db3").rawQuery("SELECT sql, valorRestricao, mensagem FROM attached.RestricaoPedido2", null);
            if (consulta != null){
                while (consulta.moveToNext()){
                    String seconsulta = consulta.getString(0);
                    String valorRestricao = consulta.getString(1);
                    String mensagem = consulta.getString(2);
                    try{
                        // Each stored rule is itself SQL, and only the first column of its first
                        // row is compared.
                        Cursor valorConsulta = getDataBase("ArgosPedidos.db3").rawQuery(seconsulta, null);
                        if (valorConsulta != null){
                            if (valorConsulta.moveToFirst()){
                                String valorBD = valorConsulta.getString(0);
                                // A rule adds its message when both values are null or when they
                                // are equal ignoring case. A non-null result against a null
                                // expected value adds nothing, and so does a rule query that
                                // returns no rows.
                                if (valorBD == null && valorRestricao == null){
                                    msgs.add(mensagem);
                                }
                                else if (valorBD != null && (valorBD.equalsIgnoreCase(valorRestricao))){
                                    msgs.add(mensagem);
                                }
                            }
                            valorConsulta.close();
                        }
                    } catch (Exception e) {
                        // A failing rule is shown in a long Toast and then skipped, so the
                        // remaining rules still run.
                        Toast.makeText(context, "ERRO_RESTRICAO: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                consulta.close();
            }
        } finally {
            detach("ArgosPedidos.db3");
        }
        return msgs;
    }

}
