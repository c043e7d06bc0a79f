/*
 * Looks up payment methods in Argos.db3. The FormaPagamento table maps a code to its description,
 * and the Pedido_Cliente_FormaPagamento view lists each client's allowed methods with a default
 * flag.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

public class RepositorioFormaPagamento extends Repositorio {

	private static RepositorioFormaPagamento instanciaRepositorio;

	public static String TAB_FormaPagamento = "FormaPagamento";
	public static String COL_id = "_id";
	public static String COL_Codigo = "codigo";
	public static String COL_Descricao = "descricao";

	public static String VIEW_TAB_FormaPagamento = "Pedido_Cliente_FormaPagamento";
	public static String VIEW_COL_Cliente = "cliente";
	public static String VIEW_COL_Ordem = "ordem";
	public static String VIEW_COL_Padrao = "padrao";
	public static String VIEW_COL_Codigo = "codigo";
	public static String VIEW_COL_Descricao = "descricao";

	public static RepositorioFormaPagamento instance() {

		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioFormaPagamento();
		}

		return instanciaRepositorio;
	}

	/**
	 * Returns the description for the code, or the code itself when no row matches, because codigo
	 * is only overwritten after a successful moveToNext. For example, an unknown code 99 comes
	 * back as 99.
	 */
	public String consultarDescricaoFormaPagamento(String codigo) {

		SQLiteDatabase database = getDataBase("Argos.db3");

		Cursor retornoConsulta = database.query(TAB_FormaPagamento,
				new String[] { COL_Descricao }, COL_Codigo + " = ?",
				new String[] { String.valueOf(codigo) }, null, null, null);

		if (retornoConsulta != null) {

			if (retornoConsulta
					.moveToNext()) {
				codigo = retornoConsulta.getString(0);
				retornoConsulta.close();
			}
		}

		return codigo;

	}
	
	/**
	 * Returns codigo, descricao and padrao for the client, ordered by ordem; the caller owns the
	 * cursor and must close it.
	 */
	public Cursor consultarFormaPagamentoCliente(String cliente) {

		SQLiteDatabase database = getDataBase("Argos.db3");

		 Cursor cursor = database.query(VIEW_TAB_FormaPagamento, 
						  new String[] { VIEW_COL_Codigo,
		 						 VIEW_COL_Descricao, 
		 						 VIEW_COL_Padrao  
		 							},
		 							VIEW_COL_Cliente + " = ? ", 
		 							new String[] { String.valueOf(cliente) }, 
		 							null, 
		 							null, 
		 							VIEW_COL_Ordem);

		return cursor;

	}	

}
