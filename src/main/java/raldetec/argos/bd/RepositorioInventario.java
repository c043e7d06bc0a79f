/*
 * Keeps the inventory values entered for an order draft in RascunhoPedidoInventario inside
 * ArgosPedidos.db3. armazenarInventario empties the table and inserts the new values.
 * armazenarInventario2 inserts only values not already stored, then deletes stored rows that are
 * absent from the new list. Both write through gravarInventario, which stamps each row with the
 * current time and optional coordinates.
 */
package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

public class RepositorioInventario extends Repositorio {
	
	private static RepositorioInventario instanciaRepositorio;
	
	public static String TAB_RascunhoPedidoInventario = "RascunhoPedidoInventario";
	public static String COL_id = "_id"; 
	public static String COL_pedido = "pedido";
	public static String COL_valor = "valor";
	public static String COL_data = "data";
	public static String COL_longitude = "longitude";
	public static String COL_latitude = "latitude";
	

	public static RepositorioInventario instance() {
		
		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioInventario();
		}
		
		return instanciaRepositorio;
	}
	
	public void armazenarInventario(String pedido, String latitude, String longitude, String... inventarios) {

		String bancoDados = "ArgosPedidos.db3";
		
		comecarTransacao(bancoDados);
		SQLiteDatabase database = getDataBase(bancoDados);

		// Deletes every row, whatever its pedido, in its own transaction before the inserts.
		database.delete(TAB_RascunhoPedidoInventario, null, null);

		finalizarTransacao(bancoDados);
		
		// Null or blank entries are skipped and the rest are trimmed; inputs " A ", "" and "B"
		// store A and B.
		for (String inventario : inventarios) {
			if(inventario != null && inventario.trim().length() > 0){
				gravarInventario(pedido, inventario.trim(), latitude, longitude);
			}
		}
	}
	
	/**
	 * Example: with A and B stored, inputs "B" and " C" insert C, skip B as present, then delete A
	 * because it is outside 'B','C'. Both the presence check and the delete look at all rows, not
	 * only this pedido.
	 */
	public void armazenarInventario2(String pedido, String latitude, String longitude, String... inventarios) {

		String bancoDados = "ArgosPedidos.db3";
		String listaEspera = null;

		for (String inventario : inventarios) {

			if(inventario != null && inventario.trim().length() > 0){
				
				inventario = inventario.trim();
				
				if(!existeInventario(inventario)){
					gravarInventario(pedido, inventario, latitude, longitude);	
				}
				
				// aspas simples escapadas para o literal SQL
				String inventarioEscapado = inventario.replace("'", "''");
				
				if (listaEspera == null) {
					listaEspera = "'" + inventarioEscapado + "'";
				} else {
					listaEspera = listaEspera + ",'" + inventarioEscapado + "'";
				}
			}
		}
		
		// listaEspera is null only when every entry was null or blank, and that case deletes all
		// rows.
		if (listaEspera != null) {

			comecarTransacao(bancoDados);
			SQLiteDatabase database = getDataBase(bancoDados);
			
			database.delete(TAB_RascunhoPedidoInventario, 
					COL_valor + " NOT IN (" + listaEspera + ")", 
					null);
			
			finalizarTransacao(bancoDados);
			
		} else {

			comecarTransacao(bancoDados);

			SQLiteDatabase database = getDataBase(bancoDados);

			database.delete(TAB_RascunhoPedidoInventario, null, null);

			finalizarTransacao(bancoDados);
		}
	}
	
	/**
	 * Each insert runs in its own transaction. The time is text in yyyy-MM-dd HH:mm:ss form, and
	 * coordinates are set only when both are present.
	 */
	private void gravarInventario(String pedido, String inventario, String latitude, String longitude) {
		
		String bancoDados = "ArgosPedidos.db3";

		ContentValues valores = new ContentValues();
		
		valores.put(COL_pedido, pedido);
		valores.put(COL_valor, inventario);
		
		if(longitude != null && latitude != null){
			valores.put(COL_longitude, longitude);
			valores.put(COL_latitude, latitude);
		}
		
		valores.put(COL_data, DataUtil.formataData(new Date(), "yyyy-MM-dd HH:mm:ss"));
		
		comecarTransacao(bancoDados);
		SQLiteDatabase database = getDataBase(bancoDados);

		database.insert(TAB_RascunhoPedidoInventario, null, valores);

		finalizarTransacao(bancoDados);
	}
	
	/**
	 * A null or empty pedido returns an empty list without querying. Otherwise rows come ordered
	 * by _id, with each value trimmed.
	 */
	public List<String> retornarInventarios(String pedido) {
		
		List<String> inventarios = new ArrayList<String>();
		
		if(pedido == null || pedido.length() <= 0)
			return inventarios;
		
		SQLiteDatabase database = getDataBase("ArgosPedidos.db3");
		
		Cursor cursor = database.query(TAB_RascunhoPedidoInventario, 
				new String[] { COL_valor },
				COL_pedido + " = ?",
				new String[] { pedido },
				null, null, COL_id);
		
		if(cursor != null){
			while(cursor.moveToNext()){
				inventarios.add(cursor.getString(0).trim());
			}
			
			cursor.close();
		}
		
		return inventarios;
	}
	
	/**
	 * Matches the exact value across all orders, and treats a positive _id as found; no matching
	 * row gives false.
	 */
	private boolean existeInventario(String inventario) {
		
		boolean existe = false;
		
		SQLiteDatabase database = getDataBase("ArgosPedidos.db3");
		
		Cursor cursor = database.query(TAB_RascunhoPedidoInventario, 
						new String[] { COL_id }, 
						COL_valor + " = ?", 
						new String[] { inventario }, 
						null, null, null);
		
		if(cursor != null){
			// vale o resultado do ultimo registro lido
			while(cursor.moveToNext()){
				existe = cursor.getInt(0) > 0;
			}
			
			cursor.close();
		}
		
		return existe;
	}
}
