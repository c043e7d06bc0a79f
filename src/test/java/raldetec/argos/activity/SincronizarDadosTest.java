/*
 * Drives the sync screen against the ServidorSincronizacao stub. Downloading a company must write
 * the seller and sync rows into Argos.db3 and lead to a home screen titled with the seller's name.
 * A key of 1234 must leave the download dialog showing an error and start nothing. A closed order
 * must leave the pending count only when the server answers. fecharPedido builds the pending order
 * before sincronizar runs the screen, and the stub's static state is read back through
 * pedidosImportados or switched off through parar.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import mob10.android.framework.bd.Repositorio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import raldetec.argos.BaseServidorTeste;
import raldetec.argos.R;
import raldetec.argos.bd.RepositorioOperacoesPedido;
import raldetec.argos.bd.RepositorioPedido;
import raldetec.argos.util.Constantes;
import stubs.ServidorSincronizacao;

public class SincronizarDadosTest extends BaseServidorTeste {

	@Test
	public void downloadDeNovaEmpresaInstalaArgosDb3() throws Exception {
		SincronizarDados tela = baixarEmpresa();

		// contains rather than equals, so other text in the message view does not fail the check.
		assertTrue(texto(tela, R.id.tvMensagens_sincronizardados).contains("Novo cadastro adicionado com sucesso!"));
		assertFalse(Constantes.primeiroAcessoApp);
		// Cross join of the two tables: the first row must carry seller code 0101, company demo
		// and user JoaoSilva, joined with spaces for one comparison.
		Cursor c = Repositorio.getDataBase("Argos.db3").rawQuery("SELECT v.codigo, s.empresa, s.usuario FROM Vendedor v, Sincronizacao s", null);
		assertTrue(c.moveToFirst());
		assertEquals("0101 demo JoaoSilva", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
		c.close();
		// Cancel must start TelaInicial and finish the sync screen.
		tela.findViewById(R.id.bCancelar_sincronizardados).performClick();
		Intent inicio = shadowOf(tela).getNextStartedActivity();
		assertEquals(TelaInicial.class.getName(), inicio.getComponent().getClassName());
		assertTrue(tela.isFinishing());
		// The started intent is built into a real TelaInicial to check the accented seller name in
		// its action bar, which differs from the JoaoSilva user key.
		assertEquals("João Silva", Robolectric.buildActivity(TelaInicial.class, inicio).setup().get().getSupportActionBar().getTitle());
	}

	@Test
	public void chaveErradaNaoBaixaEmpresa() throws Exception {
		// AlterarBanco shows the download dialog during setup, so the latest dialog is the one
		// filled in below.
		AlterarBanco alterar = Robolectric.buildActivity(AlterarBanco.class, new Intent(app, AlterarBanco.class)).setup().get();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		((EditText) dialogo.findViewById(R.id.etEmpresa_downloadbase)).setText("demo");
		((EditText) dialogo.findViewById(R.id.etUsuario_downloadbase)).setText("Joao Silva");
		((EditText) dialogo.findViewById(R.id.etChave_downloadbase)).setText("1234");
		dialogo.findViewById(R.id.bConfirmar_downloadbase).performClick();

		// Rejection keeps the dialog open with this message and starts no activity.
		assertEquals("Dados inválidos", ((TextView) dialogo.findViewById(R.id.tvMensagem_downloadbase)).getText().toString());
		assertNull(shadowOf(alterar).getNextStartedActivity());
	}

	@Test
	public void pedidoFechadoEEnviadoESaiDosNaoEnviados() throws Exception {
		fecharPedido();

		// sincronizar is given an Intent with no extras.
		SincronizarDados tela = sincronizar(new Intent());

		assertTrue(texto(tela, R.id.tvMensagens_sincronizardados).contains("Sincronização realizada com sucesso!"));
		// The stub counts imported orders under the company.user key, here demo.JoaoSilva.
		assertEquals(1, ServidorSincronizacao.pedidosImportados("demo.JoaoSilva"));
		assertEquals(0, RepositorioPedido.instance().quantidadePedidosParaEnvio());
	}

	@Test
	public void servidorParadoTerminaComFalha() throws Exception {
		fecharPedido();
		// With the server stopped, the order from fecharPedido must stay pending, so the count
		// remains 1.
		ServidorSincronizacao.parar();

		SincronizarDados tela = sincronizar(new Intent());

		assertTrue(texto(tela, R.id.tvMensagens_sincronizardados).contains("Falha na sincronização"));
		assertEquals(1, RepositorioPedido.instance().quantidadePedidosParaEnvio());
	}

	/** The company installed, the home screen opened and a draft closed into an order, as Pedido does. */
	private void fecharPedido() throws Exception {
		abrirTelaInicial();
		// Raw insert of a draft for client C001 and seller 0101; salvarRascunhoParaPedido then
		// turns it into the single pending order.
		Repositorio.getDataBase("ArgosPedidos.db3").execSQL("INSERT INTO RascunhoPedido (numero, cliente, vendedor, tipoPedido, segurado) VALUES ('01010001', 'C001', '0101', 'NF', 0)");
		RepositorioOperacoesPedido.instance().salvarRascunhoParaPedido();
		assertEquals(1, RepositorioPedido.instance().quantidadePedidosParaEnvio());
	}
}
