package raldetec.argos.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

import raldetec.argos.bd.RepositorioVendedor;

/**
 * Opens the company (Argos.db3) and orders (ArgosPedidos.db3) databases in Repositorio. A database
 * file that is missing starts as a copy of the asset of the same name, or empty when there is none.
 */
public class AjusteBanco {

	/**
	 * Run when the app starts. Besides opening both databases it leaves PedidosInicial.db3, the
	 * template of a new company's orders database, in the databases folder, and sets
	 * Constantes.primeiroAcessoApp when no company is installed. False when a database can't be
	 * opened.
	 */
	public static boolean ajustarBancos(Context context) {
		try {
			abrirBancos(context);
			Repositorio.criarAbrirBD(context, Constantes.BD_PEDIDOS_INICIAL, Constantes.BD_VERSAO_PEDIDOS);
			Repositorio.fecharBD(Constantes.BD_PEDIDOS_INICIAL);
			Constantes.primeiroAcessoApp = !existeEmpresa();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Run on every screen: reopens a database that is closed, for instance when the process was
	 * recreated on another screen or Argos.db3 was deleted. Does nothing when both are open.
	 */
	public static void verificarBancos(Context context) {
		try {
			if (abrirBancos(context)) {
				Constantes.primeiroAcessoApp = !existeEmpresa();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true when Argos.db3 had to be opened.
	 */
	private static boolean abrirBancos(Context context) {
		Repositorio.criarAbrirBD(context, Constantes.BD_PEDIDOS, Constantes.BD_VERSAO_PEDIDOS);
		SQLiteDatabase argos = Repositorio.getDataBase(Constantes.BD_ARGOS);
		if (argos != null && argos.isOpen()) {
			return false;
		}
		Repositorio.criarAbrirBD(context, Constantes.BD_ARGOS, Constantes.BD_VERSAO_ARGOS);
		return true;
	}

	/**
	 * A company is installed when Argos.db3 holds a valid seller, the check the sync makes on a
	 * received base. An empty Argos.db3 has no Vendedor table, and the query throws.
	 */
	private static boolean existeEmpresa() {
		try {
			return RepositorioVendedor.instance().existeVendedorValido(Constantes.BD_ARGOS);
		} catch (Exception e) {
			return false;
		}
	}
}
