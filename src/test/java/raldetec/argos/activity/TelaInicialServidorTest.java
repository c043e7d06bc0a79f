/*
 * Runs the home screen and its background services against the ServidorSincronizacao stub. An
 * edited client contact must reach the server and stop being pending. A user marked SUSP or OK
 * must toggle the button block, and a BLOCK mark must delete Argos.db3 and show a toast. An
 * overdue daily update must force sync once the network service runs. Off-thread work is awaited
 * through aguardar with a Callable for the expected end state, and marcarUsuario sets the server
 * reply before the service that asks for it is created.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import java.io.File;
import java.util.concurrent.Callable;

import mob10.android.framework.bd.Repositorio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import raldetec.argos.BaseServidorTeste;
import raldetec.argos.R;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.service.EnviarDadosUsuarioService;
import raldetec.argos.service.EstadoRedeService;
import raldetec.argos.util.Constantes;
import stubs.ServidorSincronizacao;

public class TelaInicialServidorTest extends BaseServidorTeste {

	@Test
	public void contatoAtualizadoEEnviadoEMarcadoSincronizado() throws Exception {
		ActivityController<TelaInicial> tela = abrirTelaInicial();
		RepositorioCliente.instance().atualizarContatoCliente("C001", "Carlos", "11999990000", "carlos@bompreco.example", "00C001-contato");

		// The resume is followed by a wait until no contact remains to send.
		tela.pause().resume();
		aguardar(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = RepositorioCliente.instance().retornarContatoClienteParaEnviar();
				// An empty cursor means nothing is left to send, which ends the wait.
				boolean enviado = !c.moveToFirst();
				c.close();
				return enviado;
			}
		});

		// Exactly one contact reached the stub, with the phone under the Celular key.
		assertEquals(1, ServidorSincronizacao.contatos().size());
		assertEquals("11999990000", ServidorSincronizacao.contatos().get(0).get("Celular"));
	}

	@Test
	public void usuarioSuspensoBloqueiaBotoesEOkLibera() throws Exception {
		ActivityController<TelaInicial> tela = abrirTelaInicial();

		ServidorSincronizacao.marcarUsuario("demo", "JoaoSilva", "SUSP");
		// The reply is applied by running the user service directly; the resume then refreshes the
		// buttons from the new state.
		verificarUsuario(true);
		tela.pause().resume();
		tela.get().findViewById(R.id.bIncluirPedido_telainicial).performClick();
		assertEquals("Usuário bloqueado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		ServidorSincronizacao.marcarUsuario("demo", "JoaoSilva", "OK");
		verificarUsuario(false);
		tela.pause().resume();
		// reset clears the earlier suspension dialog, so a null latest dialog proves the click
		// opened none.
		ShadowAlertDialog.reset();
		tela.get().findViewById(R.id.bIncluirPedido_telainicial).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(MeusClientes.class.getName(), shadowOf(tela.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void usuarioBloqueadoPerdeAsBasesEVeOAviso() throws Exception {
		abrirTelaInicial();
		ServidorSincronizacao.marcarUsuario("demo", "JoaoSilva", "BLOCK");
		// Only create is called; the wait then expects the toast the BLOCK reply produces.
		Robolectric.buildService(EnviarDadosUsuarioService.class).create();
		aguardar(new Callable<Boolean>() {
			public Boolean call() {
				return "Usuário não autorizado para uso do Argos".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Argos.db3 must no longer exist under PASTA_BD.
		assertFalse(new File(PASTA_BD + "Argos.db3").exists());
	}

	@Test
	public void atualizacaoDiariaVencidaObrigaSincronizar() throws Exception {
		ActivityController<TelaInicial> tela = abrirTelaInicial();
		// A boolean parameter set to S together with a fixed past ultimaAtualizacao makes the
		// daily update overdue.
		Repositorio.getDataBase("Argos.db3").execSQL("INSERT INTO Parametros (CHAVE, TIPO, VALOR) VALUES ('Conexao.ObrigarAtualizacaoDiaria', 'B', 'S')");
		Repositorio.getDataBase("Argos.db3").execSQL("UPDATE Sincronizacao SET ultimaAtualizacao = '2024-01-31 08:05:00'");
		tela.pause().resume();

		// EstadoRedeService's start command runs, then a second resume, before the click must show
		// the required-sync dialog.
		Robolectric.buildService(EstadoRedeService.class).create().startCommand(0, 1);
		tela.pause().resume();
		tela.get().findViewById(R.id.bIncluirPedido_telainicial).performClick();
		assertEquals("Sincronização obrigatória", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Runs EnviarDadosUsuarioService, which the home screen starts on every resume, until it applies the reply. */
	private void verificarUsuario(final boolean suspenso) throws Exception {
		Robolectric.buildService(EnviarDadosUsuarioService.class).create();
		aguardar(new Callable<Boolean>() {
			public Boolean call() {
				// Waits on the static Constantes.usuarioSuspenso, which the service and the home
				// screen share.
				return Constantes.usuarioSuspenso == suspenso;
			}
		});
	}
}
