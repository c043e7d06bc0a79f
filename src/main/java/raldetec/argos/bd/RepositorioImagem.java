/*
 * Stores order photos as blobs in RascunhoPedidoImagem inside ArgosPedidos.db3 and reads them
 * back. A caller can fetch all ids with retornarIdsImagens, load each blob by id with
 * retornarImagem and remove it with excluirImagem. Each write runs between comecarTransacao and
 * finalizarTransacao on that file.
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

public class RepositorioImagem extends Repositorio {
	
	private static RepositorioImagem instanciaRepositorio;
	
	public static String TAB_RascunhoPedidoImagem = "RascunhoPedidoImagem";
	public static String COL_id = "_id"; 
	public static String COL_pedido = "pedido";
	public static String COL_imagem = "imagem";
	public static String COL_data = "data";
	public static String COL_longitude = "longitude";
	public static String COL_latitude = "latitude";
	

	public static RepositorioImagem instance() {
		
		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioImagem();
		}
		
		return instanciaRepositorio;
	}
	
	public void armazenarImagem(String pedido, byte[] imagem, String latitude, String longitude) {
		
		String bancoDados = "ArgosPedidos.db3";

		ContentValues valores = new ContentValues();
		
		valores.put(COL_pedido, pedido);
		valores.put(COL_imagem, imagem);
		
		// Coordinates are stored only as a pair; if either is null, neither column is set.
		if(longitude != null && latitude != null){
			valores.put(COL_longitude, longitude);
			valores.put(COL_latitude, latitude);
		}
		
		// The time is stored as text in yyyy-MM-dd HH:mm:ss form, so text order matches time
		// order.
		valores.put(COL_data, DataUtil.formataData(new Date(), "yyyy-MM-dd HH:mm:ss"));
		
		comecarTransacao(bancoDados);
		SQLiteDatabase database = getDataBase(bancoDados);

		database.insert(TAB_RascunhoPedidoImagem, null, valores);

		finalizarTransacao(bancoDados);
	}
	
	/**
	 * Counts every row in the table, not just one order's rows; an empty result returns 0.
	 */
	public int quantidadeImagensPedido(){
		
		int qtdImagens = 0;
		
		SQLiteDatabase database = getDataBase("ArgosPedidos.db3");
		
		Cursor cursor = database.query(TAB_RascunhoPedidoImagem, new String[] { COL_id }, null, null, null, null, null);
		
		if(cursor != null){
			if(cursor.moveToFirst()){
				qtdImagens = cursor.getCount();
			}
			
			cursor.close();
		}
		
		return qtdImagens;
	}
	
	/**
	 * There is no ORDER BY, so ids come in whatever order the query returns; an empty table yields
	 * an empty list.
	 */
	public List<Integer> retornarIdsImagens() {
		
		List<Integer> ids = new ArrayList<Integer>();
		
		SQLiteDatabase database = getDataBase("ArgosPedidos.db3");
		
		Cursor cursor = database.query(TAB_RascunhoPedidoImagem, new String[] { COL_id }, null, null, null, null, null);
		
		if(cursor != null){
			while(cursor.moveToNext()){
				ids.add(cursor.getInt(0));
			}
			
			cursor.close();
		}
		
		return ids;
	}
	
	/**
	 * Returns null when no row has this id; otherwise the loop keeps the blob of the last row
	 * read.
	 */
	public byte[] retornarImagem(int id){ 
		
		SQLiteDatabase database = getDataBase("ArgosPedidos.db3");
		
		Cursor cursor = database.query(TAB_RascunhoPedidoImagem,
				new String[] { COL_imagem }, 
				COL_id + " = ?", 
				new String[] {"" + id}, 
				null, null, null);
		
		byte[] imagem = null;
		
		if(cursor != null){
			while(cursor.moveToNext()){
				imagem = cursor.getBlob(0);
			}
			
			cursor.close();
		}
		
		return imagem;
	}
	
	public void excluirImagem(int id){
		String bancoDados = "ArgosPedidos.db3";

		comecarTransacao(bancoDados);

		SQLiteDatabase database = getDataBase(bancoDados);

		database.delete(TAB_RascunhoPedidoImagem, COL_id + " = ?", new String[] {"" + id});

		finalizarTransacao(bancoDados);
	}
}
