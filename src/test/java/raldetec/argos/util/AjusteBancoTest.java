/*
 * Checks AjusteBanco's database preparation. With nothing installed, it marks first access and
 * leaves PedidosInicial.db3 on disk but not open in Repositorio. With a company installed, it
 * clears that mark. verificarBancos reopens a closed Argos.db3 and keeps the same handle on a
 * second call. executarScriptsTelaInicial then runs the adjustment scripts and reads what they
 * add, so a column they fail to create makes rawQuery throw.
 */
package raldetec.argos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import mob10.android.framework.bd.Repositorio;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import raldetec.argos.BaseTeste;
import raldetec.argos.bd.RepositorioInicializacao;

public class AjusteBancoTest extends BaseTeste {
	/**
	 * The Robolectric application, passed to every AjusteBanco and script call.
	 */
	private final Context contexto = RuntimeEnvironment.getApplication();

	/** TelaInicial.onCreate's scripts, then a read of the columns and the view they add to the orders database. */
	private void executarScriptsTelaInicial() {
		RepositorioInicializacao.instance().executarScriptsAjusteBaseArgos_Android9("Argos.db3");
		RepositorioInicializacao.instance().executarScriptsAjusteBaseArgos("Argos.db3");
		RepositorioInicializacao.instance().executarScriptsAjusteBasePedidos("ArgosPedidos.db3");
		SQLiteDatabase pedidos = Repositorio.getDataBase("ArgosPedidos.db3");
		// rawQuery compiles the statement, so a missing column or table throws even though no row
		// is read; the cursor is closed at once.
		pedidos.rawQuery("SELECT enderecoGps, agendado, peso, UUID, observacaoLogistica, historico FROM PedidoTudo", null).close();
		pedidos.rawQuery("SELECT precoReferencia, tabelaPreco, campanha FROM RascunhoPedidoItens", null).close();
		// The four-table cross join only checks that cortes and all four tables exist.
		pedidos.rawQuery("SELECT cortes FROM Retornos, Localizacao, HistoricoProdutos, UsuarioSuspenso", null).close();
	}

	@Test
	public void primeiroAcessoAbreOsBancosDosAssets() {
		assertTrue(AjusteBanco.ajustarBancos(contexto));

		assertTrue(Constantes.primeiroAcessoApp);
		assertTrue(new File(PASTA_BD + "PedidosInicial.db3").exists());
		// The file exists, but Repositorio holds no open handle for it.
		assertNull(Repositorio.getDataBase("PedidosInicial.db3"));
		executarScriptsTelaInicial();
	}

	@Test
	public void empresaInstaladaNaoEPrimeiroAcesso() throws Exception {
		instalarEmpresa();
		// Forced true so the next assertion proves ajustarBancos clears it.
		Constantes.primeiroAcessoApp = true;

		assertTrue(AjusteBanco.ajustarBancos(contexto));

		assertFalse(Constantes.primeiroAcessoApp);
		executarScriptsTelaInicial();
		RepositorioInicializacao.instance().executarAjusteColunaMultiploObrigatorio("Argos.db3", contexto);
		// An empty string from both calls is the expected result once the scripts have run.
		assertEquals("", RepositorioInicializacao.instance().inicializacao("Argos.db3", contexto, false));
		assertEquals("", RepositorioInicializacao.instance().retornarErroFormatado());
	}

	@Test
	public void verificarBancosReabreBancoFechado() throws Exception {
		instalarEmpresa();
		AjusteBanco.ajustarBancos(contexto);
		Repositorio.fecharBD("Argos.db3");
		// Closing the database and setting the flag make verificarBancos both reopen it and
		// recompute first access.
		Constantes.primeiroAcessoApp = true;

		AjusteBanco.verificarBancos(contexto);
		SQLiteDatabase argos = Repositorio.getDataBase("Argos.db3");
		AjusteBanco.verificarBancos(contexto);

		assertTrue(argos.isOpen());
		// assertSame proves the second verificarBancos kept the open handle rather than opening
		// another.
		assertSame(argos, Repositorio.getDataBase("Argos.db3"));
		assertFalse(Constantes.primeiroAcessoApp);
	}
}
