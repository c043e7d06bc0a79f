/*
 * Loads the key, type and value rows of the Parametros table in Argos.db3 into static fields of
 * Parametros. carregarParametros resets those fields, then sets the field named by each key to its
 * value, converted by the type code. atualizarParametroPorId changes only the stored text, so
 * Parametros reflects the change after the next carregarParametros.
 */
package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import mob10.android.framework.bd.Repositorio;

import raldetec.argos.util.Constantes;
import raldetec.argos.util.Parametros;

public class RepositorioParametros extends Repositorio {

	private static RepositorioParametros instanciaRepositorio;

	public static String TAB_Parametros = "Parametros";

	public static String COL_id = "_id";
	public static String COL_Chave = "CHAVE";
	public static String COL_Tipo = "TIPO";
	public static String COL_Valor = "VALOR";

	public static RepositorioParametros instance() {

		if (instanciaRepositorio == null) {

			instanciaRepositorio = new RepositorioParametros();
		}

		return instanciaRepositorio;
	}

	/**
	 * Retorna todos os parametros cadastrados no banco Argos.db3
	 * 
	 * @return Cursor
	 */
	public Cursor retornarParametros() {

		SQLiteDatabase database = getDataBase("Argos.db3");

		Cursor cursor = database.query(TAB_Parametros, new String[] { COL_id,
				COL_Chave, COL_Tipo, COL_Valor }, null, null, null, null, null);

		return cursor;
	}

	public Cursor retornarParametroPorId(long id) {

		SQLiteDatabase database = getDataBase("Argos.db3");

		Cursor cursor = database.query(TAB_Parametros, new String[] { COL_id,
				COL_Chave, COL_Tipo, COL_Valor }, COL_id + " = " + id, null,
				null, null, null);

		return cursor;
	}

	/**
	 * Carrega os parametros conforme o tipo dos mesmos, STRING, BOOLEAN,
	 * DOUBLE, INT e CHAR
	 */
	public void carregarParametros() {

		Parametros.reset();

		Cursor cursor = retornarParametros();

		if (cursor != null) {
			while (cursor.moveToNext()) {
				try {
					// Dots in the key become underscores to form the field name, so
					// Pedido.ModoPromotor sets Parametros.Pedido_ModoPromotor; a key with no such
					// field throws and the row is skipped.
					Field vai = Parametros.class.getDeclaredField(cursor
							.getString(1).replace(".", "_"));

					String tipo = cursor.getString(2);

					if (tipo.equalsIgnoreCase("B")) {

						vai.set(null, (cursor.getString(3).equalsIgnoreCase("S") ? true
								: false));
					} else if (tipo.equalsIgnoreCase("D")) {

						// double
						vai.set(null,
								Double.valueOf(cursor.getString(3).replace(",",
										".")));
					} else if (tipo.equalsIgnoreCase("I")) {

						// inteiro
						vai.set(null, Integer.valueOf(cursor.getString(3)));
					} else if (tipo.equalsIgnoreCase("C")) {

						// An empty value makes charAt throw, so the catch skips the row.
						vai.set(null, cursor.getString(3).charAt(0));
					} else {

						vai.set(null, cursor.getString(3));
					}
				} catch (Exception e) {

					// nada a ser feito;
				}
			}

			cursor.close();
		}

		// This runs after the loop, so it overrides whatever the table set for
		// Pedido_ModoPromotor.
		if (Constantes.forcarPromotor) {

			Parametros.Pedido_ModoPromotor = true;
		}
	}

	/**
	 * Atualiza o parametro encontrado pelo ID de acordo com o valor passado.
	 * 
	 * @param id
	 * @param valor
	 */
	public void atualizarParametroPorId(String id, String valor) {

		String banco = "Argos.db3";

		ContentValues valores = new ContentValues();

		valores.put(COL_Valor, valor);

		comecarTransacao(banco);

		SQLiteDatabase database = getDataBase(banco);

		// The value is stored as text whatever the row's type; conversion only happens when
		// carregarParametros runs.
		database.update(TAB_Parametros, valores, COL_id + " = ?",
				new String[] { String.valueOf(id) });

		finalizarTransacao(banco);
	}
}
