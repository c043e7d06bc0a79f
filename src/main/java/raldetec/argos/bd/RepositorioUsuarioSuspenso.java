/*
 * Keeps a suspension flag for the user in the UsuarioSuspenso table of ArgosPedidos.db3, where the
 * flag is simply whether any row exists. Suspending appends a timestamped row and lifting the
 * suspension deletes every row. Each write is wrapped between comecarTransacao and
 * finalizarTransacao on the same database.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

public class RepositorioUsuarioSuspenso extends Repositorio {
	public static String TAB_UsuarioSuspenso = "UsuarioSuspenso";
	
	public static String COL_id = "_id";
	public static String COL_DataSuspensao = "DataSuspensao";
	
	private static RepositorioUsuarioSuspenso instanciaRepositorio;
	
	public static RepositorioUsuarioSuspenso instance()
	{
		if(instanciaRepositorio == null)
			instanciaRepositorio = new RepositorioUsuarioSuspenso();
		return instanciaRepositorio;
	}
	
	/**
	 * moveToFirst is true exactly when the table holds at least one row, and that result is the
	 * answer.
	 */
	public boolean isUsuarioSuspenso()
	{
		Cursor cursor = null;
		
		SQLiteDatabase db = Repositorio.getDataBase("ArgosPedidos.db3");
			
		//Selecionar
		String[] columns = new String[] {COL_id , COL_DataSuspensao};
		String orderNf = null;
		
		cursor = 
		db.query(TAB_UsuarioSuspenso, columns, 
				null, null, 
				null, null, orderNf);
		
		boolean isUsuarioSuspenso = false;
		if(cursor != null)
		{
			isUsuarioSuspenso = cursor.moveToFirst();
			cursor.close();
		}
		
		return isUsuarioSuspenso;
	}
	
	public void suspenderUsuario()
	{
		Repositorio.comecarTransacao("ArgosPedidos.db3");
			
		SQLiteDatabase db = 
		Repositorio.getDataBase("ArgosPedidos.db3");
		
		// Each call adds another row stamped with the current time in yyyy-MM-dd HH:mm:ss format,
		// so repeated suspensions accumulate.
		db.execSQL("INSERT INTO UsuarioSuspenso (DataSuspensao) VALUES (?)", new String[] {DataUtil.formataData(new Date(), "yyyy-MM-dd HH:mm:ss")});
		
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
	}
	
	public void retirarSuspensaoUsuario()
	{
		Repositorio.comecarTransacao("ArgosPedidos.db3");
			
		SQLiteDatabase db = 
		Repositorio.getDataBase("ArgosPedidos.db3");
		
		// One delete clears all rows, so a single call lifts the suspension however many times it
		// was set.
		db.execSQL("DELETE FROM UsuarioSuspenso");
		
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
	}
}
