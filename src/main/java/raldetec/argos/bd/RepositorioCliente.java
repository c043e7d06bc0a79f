/*
 * Reads and writes customer data across two SQLite files: the Cliente table and related lookups in
 * Argos.db3, and locally edited contact details in AtualizacaoContatoCliente in ArgosPedidos.db3.
 * Column names and matching cursor positions are published as static fields, and campoCompletos
 * lists the columns in that same order so that POS_ values index the full-row cursors. Search
 * methods return Cursors the caller must close, while the single-value lookups close their own and
 * fall back to null, 0, an empty string or false. A contact edit is saved with dataSincronizacao
 * cleared, handed out one at a time by retornarContatoClienteParaEnviar, and marked sent by
 * contatoClienteSincronizado.
 */
package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

import raldetec.argos.util.Parametros;

public class RepositorioCliente extends Repositorio
{
	public static String TAB_Cliente = "Cliente";
	public static String COL_id = "_id";
	public static String COL_CodigoCliente = "codigo";
	public static String COL_Cnpj = "cnpj";
	public static String COL_InscricaoEstadual = "inscricaoEstadual";
	public static String COL_RazaoSocial = "razaoSocial";
	public static String COL_NomeFantasia = "nomeFantasia";
	public static String COL_Endereco = "endereco";
	public static String COL_Bairro = "bairro";
	public static String COL_Cidade = "cidade";
	public static String COL_UF = "uf";
	public static String COL_CEP = "cep";
	public static String COL_Telefone = "telefone";
	public static String COL_Observacao = "observacao";
	public static String COL_RamoSegmento = "ramoSegmento";
	public static String COL_Contato1 = "contato1";
	public static String COL_AniversarioContato1 = "aniversarioContato1";
	public static String COL_Contato2 = "contato2";
	public static String COL_AniversarioContato2 = "aniversarioContato2";
	public static String COL_DataUltimaCompra = "dataUltimaCompra";
	public static String COL_SaldoDevedor = "saldoDevedor";
	public static String COL_SituacaoCredito = "situacaoCredito";
	public static String COL_LimiteCredito = "limiteCredito";
	public static String COL_DisponivelCredito = "disponivelCredito";
	public static String COL_TipoPedidoPadrao = "tipoPedidoPadrao";
	public static String COL_PrazoPadrao = "prazoPadrao";
	public static String COL_FormaPagamentoPadrao = "formaPagamentoPadrao";
	public static String COL_PermiteDescontoProduto = "permiteDescontoProduto";
	public static String COL_DescontoAutomatico = "descontoAutomatico";
	public static String COL_DescontoMaximoVendedor = "descontoMaximoVendedor";
	public static String COL_FlexMaximoPedido = "flexMaximoPedido";
	public static String COL_DataCadastro = "DataCadastro";
	
	/**
	 * Index of each column in campoCompletos, and so in cursors from listarClientesPorId and
	 * listarClientesPorCodigo. These must stay in step with that array's order.
	 */
	public static int POS_id = 0;
	public static int POS_CodigoCliente = 1;
	public static int POS_Cnpj = 2;
	public static int POS_InscricaoEstadual = 3;
	public static int POS_RazaoSocial = 4;
	public static int POS_NomeFantasia = 5;
	public static int POS_Endereco = 6;
	public static int POS_Bairro = 7;
	public static int POS_Cidade = 8;
	public static int POS_UF = 9;
	public static int POS_CEP = 10;
	public static int POS_Telefone = 11;
	public static int POS_Observacao = 12;
	public static int POS_RamoSegmento = 13;
	public static int POS_Contato1 = 14;
	public static int POS_AniversarioContato1 = 15;
	public static int POS_Contato2 = 16;
	public static int POS_AniversarioContato2 = 17;
	public static int POS_DataUltimaCompra = 18;
	public static int POS_SaldoDevedor = 19;
	public static int POS_SituacaoCredito = 20;
	public static int POS_LimiteCredito = 21;
	public static int POS_DisponivelCredito = 22;
	public static int POS_TipoPedidoPadrao = 23;
	public static int POS_PrazoPadrao = 24;
	public static int POS_FormaPagamentoPadrao = 25;
	public static int POS_PermiteDescontoProduto = 26;
	public static int POS_DescontoAutomatico = 27;
	public static int POS_DescontoMaximoVendedor = 28;
	public static int POS_FlexMaximoPedido = 29;
	public static int POS_DataCadastro = 30;
	
	/**
	 * Shared instance, created on the first call to instance() and reused afterwards.
	 */
	private static RepositorioCliente instanciaRepositorio;
	
	public static RepositorioCliente instance() {
		if (instanciaRepositorio == null)
			instanciaRepositorio = new RepositorioCliente(); 
		return instanciaRepositorio;
	}
	
	public Cursor listarClientes(String colunaExibicao)
	{
		// Returns _id, codigo and the caller-chosen display column for every customer, unordered.
		// colunaExibicao is used as a column name, so it must name a real Cliente column.
		return getDataBase("Argos.db3").query(TAB_Cliente, new String[] { COL_id, COL_CodigoCliente, colunaExibicao }, null, null, null, null, null);
	}
	
	public Cursor listarClientesPorLocal(String bairro, String cidade, String colunaExibicao)
	{
		// Both bairro and cidade must match exactly; they are bound as parameters, so no quoting
		// is needed.
		return getDataBase("Argos.db3").query(TAB_Cliente, new String[] { COL_id, COL_CodigoCliente, colunaExibicao }, 
				COL_Bairro + " = ? AND " + COL_Cidade + " = ?", new String[] { bairro, cidade }, null, null, null);
	}
	
	/**
	 * Full column list whose order defines the POS_ indexes. A new column needs its POS_ field at
	 * the matching index.
	 */
	public String[] campoCompletos = new String[] { COL_id, COL_CodigoCliente, COL_Cnpj, COL_InscricaoEstadual, COL_RazaoSocial, 
			COL_NomeFantasia, COL_Endereco, COL_Bairro, COL_Cidade, COL_UF, COL_CEP, COL_Telefone, COL_Observacao, COL_RamoSegmento, 
			COL_Contato1, COL_AniversarioContato1, COL_Contato2, COL_AniversarioContato2, COL_DataUltimaCompra, COL_SaldoDevedor, COL_SituacaoCredito, 
			COL_LimiteCredito, COL_DisponivelCredito, COL_TipoPedidoPadrao, COL_PrazoPadrao, COL_FormaPagamentoPadrao, COL_PermiteDescontoProduto, 
			COL_DescontoAutomatico, COL_DescontoMaximoVendedor, COL_FlexMaximoPedido, COL_DataCadastro }; 
	
	public Cursor listarClientesPorId(int id) {
		return getDataBase("Argos.db3").query(TAB_Cliente, campoCompletos, COL_id + " = " + id, null, null, null, null);
	}
	
	public Cursor listarClientesPorCodigo(String codigo) {
		return getDataBase("Argos.db3").query(TAB_Cliente, campoCompletos, COL_CodigoCliente + " = ?", new String[] { codigo }, null, null, null);
	}
	
	/**
	 * Quotes are doubled and spaces act as wildcards, so "mar sil" matches any nomeFantasia
	 * containing "mar" followed later by "sil". Results are sorted by nomeFantasia. A null nome
	 * throws NullPointerException at replace.
	 */
	public Cursor filtrarClientesPorNome(String nome)
	{
		return getDataBase("Argos.db3").query(TAB_Cliente, new String[] { COL_id, COL_CodigoCliente, COL_NomeFantasia }, 
				COL_NomeFantasia + " LIKE '%" + nome.replace("'", "''").replace(" ", "%") + "%'", null, null, null, COL_NomeFantasia);
	}
	
	/**
	 * Same matching rule as filtrarClientesPorNome, applied to razaoSocial and sorted by it.
	 */
	public Cursor filtrarClientesPorRazaoSocial(String razao)
	{
		return getDataBase("Argos.db3").query(TAB_Cliente, new String[] { COL_id, COL_CodigoCliente, COL_RazaoSocial }, 
				COL_RazaoSocial + " LIKE '%" + razao.replace("'", "''").replace(" ", "%") + "%'", null, null, null, COL_RazaoSocial);
	}
	
	public Cursor filtrarClientesPorCnpj(String cnpj, String colunaExibicao)
	{
		// The CNPJ is matched as a prefix, so "123" becomes LIKE '123%'. The display column comes
		// third and cnpj fourth.
		return getDataBase("Argos.db3").query(TAB_Cliente, new String[] { COL_id, COL_CodigoCliente, colunaExibicao, COL_Cnpj }, 
				COL_Cnpj + " LIKE ?", new String[] { cnpj + "%" }, null, null, null);
	}
	
	public Cursor filtrarClientesPorCodigo(String codigo, String colunaExibicao)
	{
		// The code may appear anywhere in codigo. codigo is projected at both index 1 and index 3.
		return getDataBase("Argos.db3").query(TAB_Cliente, new String[] { COL_id, COL_CodigoCliente, colunaExibicao, COL_CodigoCliente }, 
				COL_CodigoCliente + " LIKE ?", new String[] { "%" + codigo + "%" }, null, null, null);
	}
	
	public Cursor filtrarClientesPorCidade(String cidade, String cliente)
	{
		// cliente is the name of the display column, not a customer code.
		return getDataBase("Argos.db3").query(TAB_Cliente, new String[] { COL_id, COL_CodigoCliente, cliente }, COL_Cidade + " = ?", 
				new String[] { cidade }, null, null, null);
	}
	
	public Cursor filtrarClientesPorCidadeBairro(String cidade, String bairro, String cliente)
	{
		return getDataBase("Argos.db3").query(TAB_Cliente, new String[] { COL_id, COL_CodigoCliente, cliente }, 
			COL_Cidade + " = ? AND " + COL_Bairro + " = ?", new String[] { cidade, bairro }, null, null, null);
	}

    public String retornarNomeCliente(String codigo)
    {
        Cursor cursor;
        // Uses razaoSocial when Parametros.Cliente_NomeExibicao is 'R' and nomeFantasia otherwise.
        // The single projected column is read at index 0, and null is returned when the code
        // matches no row.
        if (Parametros.Cliente_NomeExibicao == 'R')
            cursor = retornarClientePeloCodigo(codigo, COL_RazaoSocial);
        else
            cursor = retornarClientePeloCodigo(codigo, COL_NomeFantasia);

        String nome = null;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
                nome = cursor.getString(0);
            cursor.close();
        }

        return nome;
    }

    public Cursor retornarClientePeloCodigo(String codigo, String ... colunaExibicao)
    {
        // The varargs become the projection, so the cursor holds exactly the requested columns in
        // the order given.
        return getDataBase("Argos.db3").query(TAB_Cliente, colunaExibicao,
                COL_CodigoCliente + " = ?", new String[] { codigo }, null, null, null);
    }

	public Cursor listarLocais()
	{
		// Builds one list of places holding each distinct city alone and each "city - bairro"
		// pair, e.g. "Recife" and "Recife - Boa Viagem". UNION removes duplicates, and both halves
		// share the column name Local. A null Bairro makes the concatenated value null.
		String sql = "SELECT DISTINCT(Cidade) as Local " +
					" FROM Cliente " +
					" UNION " +
					" SELECT Cidade || ' - ' || Bairro " +
					" FROM Cliente ";
		
		return getDataBase("Argos.db3").rawQuery(sql, null);
	}

	public Cursor listarEstadosExistentes()
	{
		// Returns one row per distinct uf with the smallest _id in that state, which gives the
		// cursor an _id column. Rows are ordered by that id, so states appear in the order their
		// first customer was stored.
		return getDataBase("Argos.db3").rawQuery(
				"SELECT MIN(_id) AS _id, uf FROM Cliente GROUP BY uf ORDER BY _id", 
				null);
	}
	
	public String retornarCodigoCliente(int idCliente)
	{
		// idCliente is bound as a string parameter. The method returns null when no customer has
		// that _id.
		Cursor cursor = getDataBase("Argos.db3").rawQuery("SELECT Codigo FROM Cliente WHERE _id = ?", new String[] { "" + idCliente });
		String codigo = null;
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				codigo = cursor.getString(0);
			cursor.close();
		}
		
		return codigo;
	}
	
	public int retornarIdCliente(String cliente)
	{
		Cursor cursor = getDataBase("Argos.db3")
							.rawQuery("SELECT _id FROM Cliente WHERE codigo = ?", new String[] { cliente });
		// Stays 0 when the code matches no customer.
		int id = 0;
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				id = cursor.getInt(0);
			cursor.close();
		}
		
		return id;
	}
	
	public String retornarEmailCliente(String cliente)
	{
		Cursor cursor = getDataBase("Argos.db3").rawQuery("SELECT email FROM Cliente WHERE codigo = ?", new String[] { cliente });
		// Returns an empty string when no row matches. It returns null when the row exists but its
		// email is NULL.
		String email = "";
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				email = cursor.getString(0);
			cursor.close();
		}
		
		return email;
	}

	public Cursor listarPorPesquisa(String pesquisa, String cidade, String bairro)
	{
		String sql = "";
		if (pesquisa != null)
		{
			// Trims the search, doubles its quotes and turns spaces into wildcards, then matches
			// it against code, CNPJ, razaoSocial or nomeFantasia. A non-null empty search still
			// adds the clause, with LIKE '%%'.
			sql = pesquisa.trim().replace("'", "''").replace(" ", "%");
			sql = "WHERE (" +
					"\tcodigo LIKE '%" + sql + "%' OR " +
					"\tcnpj LIKE '%" + sql + "%' OR " +
					"\trazaoSocial LIKE '%" + sql + "%' OR " +
					"\tnomeFantasia LIKE '%" + sql + "%')";
		}

		// Each filter opens the clause with WHERE if it is the first one, or joins with AND
		// otherwise. For example, pesquisa "ab c" and cidade "X" give WHERE (codigo LIKE '%ab%c%'
		// OR ...) AND cidade = 'X'.
		if (cidade != null && cidade.length() > 0)
			sql += (sql.length() > 0 ? " AND " : " WHERE ") + " cidade = '" + cidade.replace("'", "''") + "'";

		sql = "SELECT codigo, razaoSocial, nomeFantasia, cnpj, saldoDevedor FROM cliente " + 
				( (bairro != null && bairro.length() > 0) ? (sql.length() > 0 ? sql + " AND " : sql + " WHERE ") + " bairro = '" + bairro.replace("'", "''") + "'" : sql);

		if (Parametros.Cliente_NomeExibicao == 'R')
			sql += " ORDER BY razaoSocial";
		else
			sql += " ORDER BY nomeFantasia";

		return getDataBase("Argos.db3").rawQuery(sql, null);
	}
	
	public boolean mesmasCondicoesCliente(String codigoCliente1, String codigoCliente2)
	{
		// True only when both codes exist and the two rows share uf and all five discount fields.
		// Because every comparison uses =, a NULL in any of these fields on either side makes the
		// result false. Passing the same code twice is true when that row exists and none of the
		// fields is null.
		String sql = "SELECT 1 FROM Cliente c1, Cliente c2 WHERE ";
		
		sql += "c1.uf = c2.uf AND ";
		
		sql += "c1.descontoAutomatico = c2.descontoAutomatico AND ";
		sql += "c1.descontoMaximoVendedor = c2.descontoMaximoVendedor AND ";
		sql += "c1.descontoMaximoEmpresa = c2.descontoMaximoEmpresa AND ";
		
		sql += "c1.descontoComercialAutomatico = c2.descontoComercialAutomatico AND ";
		sql += "c1.descontoComercialMaximo = c2.descontoComercialMaximo AND ";

		sql += "c1.codigo = ? AND ";
		sql += "c2.codigo = ?";
		
		Cursor cursor = getDataBase("Argos.db3").rawQuery(sql, new String[] { codigoCliente1, codigoCliente2 });
		boolean resultado = false;
		if (cursor != null)
		{
			resultado = (cursor.getCount() > 0);
			cursor.close();
		}

		return resultado;		
	}

    public boolean atualizarContatoCliente(String codigoCliente)
    {
        // Computes the days since the last contact update, truncated to an integer. The result is
        // false only when a row exists and is younger than
        // Parametros.Pedido_DiasAtualizacaoCliente. With a limit of 30, an update 12 days old
        // gives false, while one 45 days old, or no row at all, gives true.
        String sql = "SELECT cast((julianday('now') - julianday(dataAtualizacao)) as int) FROM AtualizacaoContatoCliente " +
                "WHERE codigoCliente = ?";

        Cursor cursor = getDataBase("ArgosPedidos.db3").rawQuery(sql, new String[] { codigoCliente });
        boolean atualizar = true;
        if (cursor != null)
        {
            if (cursor.moveToNext() && cursor.getInt(0) < Parametros.Pedido_DiasAtualizacaoCliente)
                atualizar = false;
            cursor.close();
        }

        return atualizar;
    }

    public Cursor retornarContatoCliente(String codigoCliente)
    {
        return getDataBase("ArgosPedidos.db3").rawQuery(
                "SELECT nome, telefone, email FROM AtualizacaoContatoCliente WHERE codigoCliente = ?", new String[] { codigoCliente });
    }
    
    public boolean calculaSTCliente(String codigoCliente)
    {
        Cursor cursor = null;
        boolean calculaST = false;
	    try 
	    {
	        cursor = getDataBase("Argos.db3").rawQuery(
	                "SELECT CalculaST FROM Cliente_ST  WHERE codigo = ?", new String[] { codigoCliente });
	        // If no Cliente_ST row matches, reading column 0 throws and the catch leaves false, so
	        // only a stored 1 yields true. The finally block closes the cursor on every path.
	        cursor.moveToFirst();
	        if (cursor.getInt(0) == 1) 
	        	calculaST = true;  
	    } catch (Exception e) {
	    } finally {
			try {
				if (cursor != null)
					cursor.close();
			} catch (Exception e) {
		    }
	    }
        
        return calculaST;
    }

    public Cursor retornarContatoClienteParaEnviar()
    {
        // Returns the oldest unsent contact update, by dataAtualizacao, one row at a time. Once
        // contatoClienteSincronizado fills dataSincronizacao for that customer, the next call
        // returns the next pending row.
        return getDataBase("ArgosPedidos.db3").rawQuery("SELECT codigoCliente, nome, telefone, email, idUnico " +
            "FROM AtualizacaoContatoCliente " +
            "WHERE codigoCliente IS NOT NULL AND dataSincronizacao IS NULL " +
            "ORDER BY dataAtualizacao " +
            "LIMIT 1", null);
    }

    /**
     * Inserts a row when none exists for the customer and otherwise updates it. If the count query
     * yields a null cursor, eInsercao stays false and an update is attempted.
     */
    public void atualizarContatoCliente(String codigoCliente, String nome, String telefone, String email, String idUnico)
    {
        Cursor cursor = retornarContatoCliente(codigoCliente);
        boolean eInsercao = false;
        if (cursor != null)
        {
            eInsercao = (cursor.getCount() == 0);
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put("nome", nome);
        values.put("telefone", telefone);
        values.put("email", email);
        values.put("idUnico", idUnico);
        // Every write stamps the current time in the yyyy-MM-dd HH:mm:ss format that julianday
        // parses, and clears dataSincronizacao, which queues the edit for sending again.
        values.put("dataAtualizacao", DataUtil.formataData(new Date(), "yyyy-MM-dd HH:mm:ss"));
        values.putNull("dataSincronizacao");

        if (eInsercao)
        {
            // codigoCliente is put only on insert, because the update finds the row by it in the
            // WHERE clause.
            values.put("codigoCliente", codigoCliente);
            comecarTransacao("ArgosPedidos.db3");
            getDataBase("ArgosPedidos.db3").insert("AtualizacaoContatoCliente", null, values);
            finalizarTransacao("ArgosPedidos.db3");
        }
        else
        {
            comecarTransacao("ArgosPedidos.db3");
            getDataBase("ArgosPedidos.db3").update("AtualizacaoContatoCliente", values, "codigoCliente = ?", new String[] { codigoCliente });
            finalizarTransacao("ArgosPedidos.db3");
        }
    }

    /**
     * Stamps dataSincronizacao with the current time on the customer's rows, which removes them
     * from retornarContatoClienteParaEnviar until a later edit clears the field again.
     */
    public void contatoClienteSincronizado(String codigoCliente)
    {
        ContentValues values = new ContentValues();
        values.put("dataSincronizacao", DataUtil.formataData(new Date(), "yyyy-MM-dd HH:mm:ss"));

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").update("AtualizacaoContatoCliente", values, "codigoCliente = ?", new String[] { codigoCliente });
        finalizarTransacao("ArgosPedidos.db3");
    }
}
