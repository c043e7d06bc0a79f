/*
 * Keeps the items of the order draft in the RascunhoPedidoItens table of ArgosPedidos.db3,
 * inserting, updating and deleting rows and answering queries about them. Each write runs between
 * comecarTransacao and finalizarTransacao on that file. The list and lookup methods that return a
 * Cursor leave it open for the caller to close, while the helpers that return a single value close
 * their own. The sum helpers total one order's items while leaving out one item id, and the tax
 * sum reads product rates from Argos.db3 through a temporary attach.
 */
package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import mob10.android.framework.bd.Repositorio;

import raldetec.argos.entity.RascunhoPedidoItem;

public class RepositorioRascunhoPedidoItens extends Repositorio {

    public static String TAB_RascunhoPedidoItens = "RascunhoPedidoItens";

    public static String COL_id = "_id";
    public static String COL_pedido = "pedido";
    public static String COL_produto = "produto";
    public static String COL_apresentacao = "apresentacao";
    public static String COL_quantidade = "quantidade";
    public static String COL_preco = "preco";
    public static String COL_desconto = "desconto";
    public static String COL_precoTabela = "precoTabela";
    public static String COL_precoReferencia = "precoReferencia";
    public static String COL_tabelaPreco = "tabelaPreco";
    public static String COL_descontoAdicional = "descontoAdicional";
    public static String COL_peso = "peso";
    public static String COL_UUID = "UUID";
    public static String COL_campanha = "campanha";

    private static RepositorioRascunhoPedidoItens instanciaRepositorio;

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static RepositorioRascunhoPedidoItens instance() {
        if (instanciaRepositorio == null) {
            instanciaRepositorio = new RepositorioRascunhoPedidoItens();
        }
        return instanciaRepositorio;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. UUID and campanha are set
     * only here; the update below leaves both untouched.
     */
    public long inserirRascunhoPedidoItem(RascunhoPedidoItem rascunhoPedidoItem) {

        ContentValues valores = new ContentValues();
        valores.put(COL_pedido, rascunhoPedidoItem.getNumeroPedido());
        valores.put(COL_produto, rascunhoPedidoItem.getCodigoProduto());
        valores.put(COL_apresentacao, rascunhoPedidoItem.getApresentacao());
        valores.put(COL_quantidade, rascunhoPedidoItem.getQuantidadeFormatado());
        valores.put(COL_preco, rascunhoPedidoItem.getPrecoFormatado());
        valores.put(COL_tabelaPreco, rascunhoPedidoItem.getTabelaPreco());
        valores.put(COL_precoTabela, rascunhoPedidoItem.getPrecoTabelaFormatado());
        valores.put(COL_precoReferencia, rascunhoPedidoItem.getPrecoReferenciaFormatado());
        valores.put(COL_desconto, rascunhoPedidoItem.getDescontoFormatado());
        valores.put(COL_descontoAdicional, rascunhoPedidoItem.getDescontoAdicionalFormatado());
        valores.put(COL_peso, rascunhoPedidoItem.getPesoFormatado());
        valores.put(COL_UUID, rascunhoPedidoItem.getUUID());
        valores.put(COL_campanha, rascunhoPedidoItem.getCampanha());

        comecarTransacao("ArgosPedidos.db3");
        long rowid = getDataBase("ArgosPedidos.db3").insert(TAB_RascunhoPedidoItens, null, valores);
        finalizarTransacao("ArgosPedidos.db3");

        return rowid;
    }

    public void atualizarRascunhoPedidoItem(RascunhoPedidoItem rascunhoPedidoItem) {

        ContentValues valores = new ContentValues();
        valores.put(COL_pedido, rascunhoPedidoItem.getNumeroPedido());
        valores.put(COL_produto, rascunhoPedidoItem.getCodigoProduto());
        valores.put(COL_apresentacao, rascunhoPedidoItem.getApresentacao());
        valores.put(COL_quantidade, rascunhoPedidoItem.getQuantidadeFormatado());
        valores.put(COL_preco, rascunhoPedidoItem.getPrecoFormatado());
        valores.put(COL_tabelaPreco, rascunhoPedidoItem.getTabelaPreco());
        valores.put(COL_precoTabela, rascunhoPedidoItem.getPrecoTabelaFormatado());
        valores.put(COL_precoReferencia, rascunhoPedidoItem.getPrecoReferenciaFormatado());
        valores.put(COL_desconto, rascunhoPedidoItem.getDescontoFormatado());
        valores.put(COL_descontoAdicional, rascunhoPedidoItem.getDescontoAdicionalFormatado());
        valores.put(COL_peso, rascunhoPedidoItem.getPesoFormatado());

        // The item is matched by its _id, so getId must hold the id that the insert returned; an
        // id with no row makes the update change nothing.
        String condicao = COL_id + " = " + rascunhoPedidoItem.getId();

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").update(TAB_RascunhoPedidoItens, valores, condicao, null);
        finalizarTransacao("ArgosPedidos.db3");
    }

    public void excluirRascunhoPedidoItem(int rowId) {
        String condicao = COL_id + " = " + rowId;
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").delete(TAB_RascunhoPedidoItens, condicao, null);
        finalizarTransacao("ArgosPedidos.db3");
    }

    /**
     * Removes every item tied to the given campaign code, which is passed as a bound argument.
     */
    public void excluirCampanhaRascunhoPedidoItem(String codigoCampanha) {
        String condicao = COL_campanha + " = ?";
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").delete(TAB_RascunhoPedidoItens, condicao, new String[]{String.valueOf(codigoCampanha)});
        finalizarTransacao("ArgosPedidos.db3");
    }

    /**
     * With no where clause, this overload removes all draft items, whatever their order number.
     */
    public void excluirRascunhoPedidoItem() {
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").delete(TAB_RascunhoPedidoItens, null, null);
        finalizarTransacao("ArgosPedidos.db3");
    }

    /**
     * The returned cursor is left open for the caller to close, and it has no peso, UUID or
     * campanha column.
     */
    public Cursor consultarRascunhoPedidoItemPorId(int rowId) {
        String condicao = COL_id + " = " + rowId + " ";

        return getDataBase("ArgosPedidos.db3").query(TAB_RascunhoPedidoItens,
                new String[]{COL_id, COL_pedido, COL_produto, COL_apresentacao, COL_quantidade, COL_preco,
                        COL_desconto, COL_precoTabela, COL_precoReferencia, COL_tabelaPreco},
                condicao, null, null, null, null);
    }

    /**
     * Returns produto and quantidade of the campaign's items in an open cursor that the caller
     * must close.
     */
    public Cursor listarRascunhoPedidoItemPorCampanha(String codigoCampanha) {
        String condicao = COL_campanha + " = ?";

        return getDataBase("ArgosPedidos.db3").query(TAB_RascunhoPedidoItens,
                new String[]{COL_produto, COL_quantidade},
                condicao, new String[]{String.valueOf(codigoCampanha)}, null, null, null);
    }

    /**
     * Returns every item with 13 columns in the order of this array, which callers reading by
     * index depend on.
     */
    public Cursor listarItensRascunhoPedido() {
        return getDataBase("ArgosPedidos.db3").query(TAB_RascunhoPedidoItens,
                new String[]{COL_id, COL_pedido, COL_produto, COL_apresentacao, COL_quantidade, COL_preco,
                        COL_desconto, COL_precoTabela, COL_precoReferencia, COL_tabelaPreco, COL_peso,
                        COL_UUID, COL_campanha},
                null, null, null, null, null);
    }

    /**
     * Returns the _id of the first row matching this product, or -1 when there is none.
     */
    public int retornaIdProdutoNoRascunho(String idProduto){
        int id = -1;

        Cursor cursor = getDataBase("ArgosPedidos.db3").query(TAB_RascunhoPedidoItens,
                new String[]{COL_id}, COL_produto + " = ? ",
                new String[]{String.valueOf(idProduto)}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }

        return id;
    }

    /**
     * Although the parameter is named rowidPedido, it is compared with the item's _id. The result
     * is true only when that item exists and its campanha is non-blank.
     */
    public boolean produtoPertenceCampanha(int rowidPedido) {
        boolean resultado = false;

        Cursor cursor = getDataBase("ArgosPedidos.db3").query(TAB_RascunhoPedidoItens, new String[]{COL_campanha},
                COL_id + " = " + rowidPedido + " ", null, null, null, null);

        if (cursor != null) {
            if(cursor.moveToFirst()) {
                String campanha = cursor.getString(0);

                if (campanha != null && campanha.trim().length() > 0) {
                    resultado = true;
                }
            }
            cursor.close();
        }

        return resultado;
    }

    /**
     * Sums preco times quantidade over one order's items, leaving out the item whose _id is
     * itemExceto. Example: items 10 x 2 and 5.5 x 4, with the second excluded, give 20.0. Passing
     * -1, as retornaIdProdutoNoRascunho returns for an absent product, excludes nothing. A sum of
     * zero or below gives null.
     */
    public String consultarValorPedidoRascunho(String pedido, int itemExceto) {
        String resultado = null;

        Cursor cursor = getDataBase("ArgosPedidos.db3").query(TAB_RascunhoPedidoItens,
                new String[]{"SUM(" + COL_preco + "*" + COL_quantidade + ")"},
                COL_pedido + " = ? AND " + COL_id + " <> " + itemExceto, new String[]{String.valueOf(pedido)}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getDouble(0) > 0) {
                resultado = cursor.getString(0);
            }
            cursor.close();
        }

        return resultado;
    }

    /**
     * Totals the gap from table price times quantity; for example preco 9, precoTabela 10 and
     * quantidade 3 give -3. Negative totals are returned, and only an exact zero gives null.
     */
    public String consultarFlexPedidoRascunho(String pedido, int itemExceto) {
        String resultado = null;

        Cursor cursor = getDataBase("ArgosPedidos.db3").query(TAB_RascunhoPedidoItens,
                new String[]{"SUM((" + COL_preco + "-" + COL_precoTabela + ")*" + COL_quantidade + ")"},
                COL_pedido + " = ? AND " + COL_id + " <> " + itemExceto, new String[]{String.valueOf(pedido)}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getDouble(0) != 0) {
                resultado = cursor.getString(0);
            }
            cursor.close();
        }

        return resultado;
    }

    /**
     * Works like consultarValorPedidoRascunho but uses precoReferencia in place of preco.
     */
    public String consultarValorReferenciaPedidoRascunho(String pedido, int itemExceto) {
        String resultado = null;

        Cursor cursor = getDataBase("ArgosPedidos.db3").query(TAB_RascunhoPedidoItens,
                new String[]{"SUM(" + COL_precoReferencia + "*" + COL_quantidade + ")"},
                COL_pedido + " = ? AND " + COL_id + " <> " + itemExceto, new String[]{String.valueOf(pedido)}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getDouble(0) > 0) {
                resultado = cursor.getString(0);
            }
            cursor.close();
        }

        return resultado;
    }

    public String consultarValorImpostosPedidoRascunho(String pedido, int itemExceto, String ufCliente) {
        String resultado = null;

        try {
            // The product rates live in Argos.db3, which the query reads under the name attached;
            // the finally block detaches it even when the query throws.
            attach("ArgosPedidos.db3", "Argos.db3", "/data/data/raldetec.argos/databases/");

            // Each item adds preco times quantidade raised by its ST and IPI rates: preco 10,
            // quantidade 2, aliquotaST 5 and aliquotaIPI 10 give 10 * 2 * 115 / 100 = 23. The
            // inner join drops items that have no ProdutoListaTabela row for that product,
            // presentation and state.
            String sql = "SELECT SUM(rpi.preco * rpi.quantidade * (100.00 + plt.aliquotaST + plt.aliquotaIPI) / 100.00) " +
                    " FROM RascunhoPedidoItens rpi " +
                    "\tINNER JOIN attached.ProdutoListaTabela plt ON " +
                    "\t\trpi.produto = plt.produto AND rpi.apresentacao = plt.codigoApresentacao AND plt.uf = ? " +
                    "\tWHERE rpi.pedido = ? AND rpi._id <> " + itemExceto;

            // Writes the SQL text to the log at error level on every call.
            Log.println(Log.ERROR, "ARGOS", sql);

            SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(ufCliente), String.valueOf(pedido)});

            if (cursor != null) {
                // If no item joins, SUM yields SQL NULL and the result stays null.
                if (cursor.moveToNext()) {
                    resultado = cursor.getString(0);
                }
                cursor.close();
            }
        } finally {
            detach("ArgosPedidos.db3");
        }
        return resultado;
    }
}
