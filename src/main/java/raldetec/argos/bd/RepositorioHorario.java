/*
 * Reads the salesperson's working hours from VendedorHorario in Argos.db3. It answers whether any
 * schedule exists and gives the start and end times for a given day.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

public class RepositorioHorario extends Repositorio {

	private static RepositorioHorario instanciaRepositorio;

	public static RepositorioHorario instance() {

		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioHorario();
		}

		return instanciaRepositorio;
	}

	/**
	 * True only when VendedorHorario has at least one row; a failing query also gives false.
	 */
	public boolean verificaIntervaloTrabalho() {

		Cursor cursor = null;
		boolean resposta = false;

		try {
			SQLiteDatabase database = getDataBase("Argos.db3");

			cursor = database.rawQuery("SELECT dia FROM VendedorHorario",
					null);

			if (cursor != null) {
				resposta = cursor.moveToFirst();
			}

		} catch (Throwable e) {

		}

		finally {

			if (cursor != null) {
				try {
					cursor.close();
				} catch (Throwable e) {
				}
			}
			
		}

		return resposta;
	}

	/**
	 * Matches dia exactly as stored; the cursor may hold several intervals for that day and the
	 * caller must close it.
	 */
	public Cursor intervaloTrabalho(String dia) {

		SQLiteDatabase database = getDataBase("Argos.db3");

		Cursor retornoConsulta = database.rawQuery(
				"SELECT horaInicio, horaFim FROM VendedorHorario WHERE dia = ? ",
				new String[] { dia });

		return retornoConsulta;
	}
}
