/*
 * Reads campaign data from Argos.db3 through one lazily created shared instance. One query lists
 * the campaigns in effect today, each with a count of its items. Another reports whether any
 * campaign row exists. A third lists a campaign's items with product prices and any linked
 * product. The list queries return raw Cursors that the caller must close, while exibeCampanha
 * closes its own.
 */
package raldetec.argos.bd;

import android.database.Cursor;

import java.util.Date;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

public class RepositorioCampanha extends Repositorio 
{
	/**
	 * Shared instance, created on the first call to instance() and returned on every later call.
	 */
	private static RepositorioCampanha instanciaRepositorio;

	public static RepositorioCampanha instance()
	{
		if (instanciaRepositorio == null)
			instanciaRepositorio = new RepositorioCampanha();
		
		return instanciaRepositorio;

	}
	
	public Cursor listarCampanhas(String pesquisa)
	{ 
		// Only campaigns whose inicio–fim range contains today at 00:00:00 are kept. The inner
		// joins drop items whose product is absent from ProdutoListaTabela, so the count is of
		// matched item rows per campaign. A search such as "ver ão" becomes LIKE '%ver%ão%', with
		// single quotes doubled. A null or empty search adds no filter.
		String sql = "SELECT c._id, c.codigo, c.descricao, c.inicio, c.fim, c.utilizaPrincipal, c.tipoDesconto, count(ci.seq)" +
					" FROM Campanha c " +
					"\tINNER JOIN CampanhaItens ci " +
					" ON c.Codigo = ci.Campanha " +
					"\tINNER JOIN ProdutoListaTabela plt " +
					" ON ci.produto = plt.produto " +
					"WHERE datetime('" + DataUtil.formataData(new Date(), "yyyy-MM-dd 00:00:00") + "') BETWEEN c.inicio AND c.fim " +
					( (pesquisa != null && pesquisa.length() > 0)  ? " AND c.descricao LIKE '%" + pesquisa.replace("'", "''").replace(" ", "%") + "%' ": " ") +
					"GROUP BY c._id, c.codigo, c.descricao, c.inicio, c.fim, c.utilizaPrincipal, c.tipoDesconto " +
					"ORDER BY c._id";

		return Repositorio.getDataBase("Argos.db3").rawQuery(sql, null);
	}
	
	public boolean exibeCampanha()
	{
		boolean achou = false;
		try
		{
			Cursor cursor = Repositorio.getDataBase("Argos.db3").rawQuery("SELECT * FROM Campanha", null);
			// moveToFirst is true only when Campanha has at least one row; any exception, such as
			// a missing table, leaves the result false.
			achou = cursor.moveToFirst();
			cursor.close();
		}
		catch (Exception exception){}
		return achou;
	}
	
	public Cursor listarItensCampanha(String campanha, int tabelaPreco)
	{
		// tabelaPreco picks the price columns by suffix, so 2 reads precoTabela2 and
		// precoReferencia2. The left joins keep items without a linked product, with null plt2
		// columns. An item with several linked products yields one row per link.
		String sql = "SELECT DISTINCT ci._id, plt.produto, plt.Descricao, ci.desconto, ci.qtdMinima, ci.qtdMaxima, ci.tipoDesconto,  " +
					"plt.codigoApresentacao, plt.peso, plt.precoTabela" +tabelaPreco+ ", plt.precoReferencia" +tabelaPreco+ ",  " +
					"plt2.produto, plt2.Descricao, plt2.codigoApresentacao, plt2.peso, plt2.precoTabela" +tabelaPreco+ ", plt2.precoReferencia" +tabelaPreco+ 
					" FROM CampanhaItens ci " +
				    "\tINNER JOIN ProdutoListaTabela plt " +
				    " ON ci.produto = plt.produto " +
				    "\tLEFT JOIN ProdutosVinculados pv " +
				    " ON ci.produto = pv.principal " +
				    "\tLEFT JOIN ProdutoListaTabela plt2 " +
				    " ON pv.vinculado = plt2.produto " +
					" WHERE ci.campanha = " + campanha + " ORDER BY ci.seq ";
		
		return Repositorio.getDataBase("Argos.db3").rawQuery(sql, null);
	}

}
