/*
 * Keeps a "synchronisation required" flag in ArgosPedidos.db3, shown by whether
 * SincronizacaoObrigatoria holds any row. One method adds a timestamped row, one deletes every
 * row, and one reports whether a row exists. The write methods discard any Exception from their
 * statement and always call finalizarTransacao in finally.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

public class RepositorioSincronizacaoObrigatoria extends Repositorio {
	private static RepositorioSincronizacaoObrigatoria instanciaRepositorio;
	
	public static RepositorioSincronizacaoObrigatoria instance() {
		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioSincronizacaoObrigatoria();
		}
		return instanciaRepositorio;
	}
	
	public static String TAB_SincronizacaoObrigatoria = "SincronizacaoObrigatoria";
	public static String COL_id = "_id";
	public static String COL_DataChecagem = "DataChecagem";

	/**
	 * True as soon as any row exists. Repeated calls to sincronizacaoObrigatoria add one row each,
	 * but retirarSincronizacaoObrigatoria clears them all at once.
	 */
	public boolean isSincronizacaoObrigatoria() {
		boolean retorno = false;
		
		SQLiteDatabase conexao = Repositorio.getDataBase("ArgosPedidos.db3");
		Cursor cursor = conexao.query(TAB_SincronizacaoObrigatoria, 
				new String[] {COL_id, COL_DataChecagem}, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				retorno = true;
			}
			cursor.close();
		}
		
		return retorno;
	}
	
	/**
	 * DataChecagem records the current local time as "yyyy-MM-dd HH:mm:ss".
	 */
	public void sincronizacaoObrigatoria() {
		try {
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
					"INSERT INTO " + TAB_SincronizacaoObrigatoria + 
					" (" + COL_DataChecagem + ") VALUES (?)", 
					new String[] {DataUtil.formataData(new Date(), "yyyy-MM-dd HH:mm:ss")});
		} catch (Exception e) {
		} finally {
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
		}
	}

	public void retirarSincronizacaoObrigatoria() {
		try {
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
					"DELETE FROM " + TAB_SincronizacaoObrigatoria);
		} catch (Exception e) {
		} finally {
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
		}
	}
}
