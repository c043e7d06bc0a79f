/*
 * Looks up a customer's credit situation in Pedido_Cliente_Situacao in Argos.db3 through a shared,
 * lazily created instance. The result is a Cursor with the situation code, description and
 * permiteVenda value for one customer code, and the caller must close it.
 */
package raldetec.argos.bd;

import android.database.Cursor;

import mob10.android.framework.bd.Repositorio;

public class RepositorioClienteSituacao extends Repositorio 
{
	public static String VIEW_TAB_ClienteSituacao = "Pedido_Cliente_Situacao";
	public static String VIEW_COL_Cliente = "cliente";
	public static String VIEW_COL_Codigo = "codigo";
	public static String VIEW_COL_Descricao = "descricao";
	public static String VIEW_COL_PermiteVenda = "permiteVenda";
	
	private static RepositorioClienteSituacao instanciaRepositorio;

	public static RepositorioClienteSituacao instance()
	{
		if (instanciaRepositorio == null)
			instanciaRepositorio = new RepositorioClienteSituacao();
		
		return instanciaRepositorio;
	}
	
	public Cursor consultarClienteSituacao(String cliente)
	{
		// The customer code is bound as a parameter and matched exactly. The cursor is empty when
		// the code has no situation row.
		return getDataBase("Argos.db3").query(VIEW_TAB_ClienteSituacao,
				new String[] { VIEW_COL_Codigo, VIEW_COL_Descricao, VIEW_COL_PermiteVenda }, 
				VIEW_COL_Cliente + " = ? ", 
				new String[] { cliente }, null, null, null);
	}
}
