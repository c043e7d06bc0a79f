package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

import raldetec.argos.util.Parametros;

/**
 * Singleton repository whose queries all read Argos.db3.
 */
public class RepositorioRelatorios extends Repositorio{
    private static RepositorioRelatorios instanciaRepositorio;

    /** Método que implementa o singleton de uma classe Repositorio especifica
     * @return Uma Instancia da implementação do repositório  */
    public static RepositorioRelatorios instance(){
        if (instanciaRepositorio == null){
            instanciaRepositorio = new RepositorioRelatorios();
        }
        return instanciaRepositorio;
    }
    /** Metodo que retorna a lista de Clientes pelo código de Relatorio informado do Arquivo de DB.
     * @param tipoRelatorio Não utilizado
     * @param codigoRelatorio Codigo do Relatório no Banco de Dados
     * @param ordem Não utilizado; a ordenação é feita pelo nome principal do cliente
     * @return Cursor contendo codigo, nomes, cnpj e saldo devedor dos clientes.  */
    public Cursor listarClientesPorRelatorio(int tipoRelatorio, int codigoRelatorio, String ordem){
        String nomePrincipal, nomeAlternativo;
        // Only 'R' puts razão social first. Any other value puts nome fantasia first. The same
        // choice sets both the column order and the ORDER BY.
        if (Parametros.Cliente_NomeExibicao == 'R'){
            nomePrincipal = RepositorioCliente.COL_RazaoSocial;
            nomeAlternativo = RepositorioCliente.COL_NomeFantasia;
        }
        else {
            nomePrincipal = RepositorioCliente.COL_NomeFantasia;
            nomeAlternativo = RepositorioCliente.COL_RazaoSocial;
        }

        // Columns are read by position: code, main name, alternative name, cnpj, saldo devedor.
        // Reordering them shifts every index.
        String sql = "SELECT DISTINCT cliente.codigo, cliente." + nomePrincipal + ", cliente." + nomeAlternativo + ", cliente.cnpj, cliente.saldoDevedor ";
        // The stored SQL goes straight after the select list, so it must begin with its own FROM
        // clause. If no row matches the code, it is empty and the statement has no FROM.
        sql += retornaSqlRelatorioCliente(codigoRelatorio);
        sql += " ORDER BY " + nomePrincipal;
        return Repositorio.getDataBase("Argos.db3").rawQuery(sql, null);
    }

    /** Retorna uma lista de relatorios de Cliente cadastrados no Sistema.
     * @return Cursor contendo lista com dados dos Relatorios (id, Titulo e Niveis)  */
    public Cursor listarRelatoriosClientes() {
        return Repositorio.getDataBase("Argos.db3").rawQuery("SELECT _id, titulo, niveis FROM Relatorios WHERE modulo = 'clientes' ORDER BY ordem", null);
    }

    /** Executa o SQL de um relatorio de Clientes, dependendo dos parâmetros informados.
     * @param niveis Nível do relatório; define a coluna sqlN de onde o SQL é lido.
     * @param limitarVendedor Identificador (_id) do relatório.
     * @param codigoCodigoHierarquia Valor que substitui o caractere "@" no SQL do relatório; quando nulo não há substituição.
     * @return Cursor com o resultado do SQL do relatório, ou null quando não houver SQL.  */
    public Cursor listarRelatoriosClientes(int niveis, int limitarVendedor, String codigoCodigoHierarquia) {
        // niveis selects the column by name, so niveis 2 reads sql2. A column that does not exist
        // makes rawQuery throw.
        String cSQL = "SELECT sql" + niveis + " FROM Relatorios WHERE _id = " + limitarVendedor;
        Cursor item = Repositorio.getDataBase("Argos.db3").rawQuery(cSQL, null);
        String sql = null;
        if (item != null) {
            if (item.moveToFirst()) {
                sql = item.getString(0);
            }
            item.close();
        }

        if (sql != null){
            if (codigoCodigoHierarquia != null){
                // String.replace changes every "@" in the stored SQL, not just the first one.
                sql = sql.replace("@", codigoCodigoHierarquia);
            }
            return Repositorio.getDataBase("Argos.db3").rawQuery(sql, null);
        }
        // null is returned both when no row has this _id and when the stored SQL column is NULL.
        return null;
    }

    /** Metodo que retorna o SQL do Relatorio, conforme o código passado
     * @param cod Código do Relatorio a ser buscado
     * @return SQL de onde estão os dados da consulta. */
    private String retornaSqlRelatorioCliente(int cod){
        String sql = "";
        SQLiteDatabase dbSelecao = Repositorio.getDataBase("Argos.db3");
        Cursor item = dbSelecao.rawQuery("SELECT sql FROM RelatoriosCliente WHERE codigo = ?", new String[]{"" + cod});
        if (item != null){
            if (item.moveToFirst()){
                sql = item.getString(0);
            }
            item.close();
        }
        return sql;
    }

}
