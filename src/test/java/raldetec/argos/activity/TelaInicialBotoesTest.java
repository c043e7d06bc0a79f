/*
 * Checks the eight home buttons of TelaInicial. Each opens its screen with the installed company's
 * data, and each is blocked by a titled dialog on first access or suspension; all but two are
 * blocked when sync is required. A working-hours row for a day other than today must close the
 * home screen, and unsent orders must raise a count notification. Tests open the screen through
 * abrirInicio, which fills the inicio controller, change rows through sql, then call
 * inicio.pause().resume() so the screen reads its state again before the clicks.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import raldetec.argos.R;
import raldetec.argos.service.SincronizacaoDadosFTPService;
import raldetec.argos.util.Notificacao;

public class TelaInicialBotoesTest extends TelasTeste {
	/**
	 * verificarBloqueio clicks all eight in this order, and tests pass the whole array when every
	 * button must be blocked.
	 */
	private static final int[] BOTOES = { R.id.bIncluirPedido_telainicial, R.id.bPesquisarPedido_telainicial, R.id.bTabelaPrecos_telainicial,
			R.id.bMeusClientes_telainicial, R.id.bMinhaCobranca_telainicial, R.id.bMeuDesempenho_telainicial, R.id.bRoteiro_telainicial,
			R.id.bSincronizar_telainicial };

	/**
	 * Row count of the ListView with that id, taken from its adapter.
	 */
	private static int linhas(Activity tela, int idLista) {
		return ((ListView) tela.findViewById(idLista)).getCount();
	}

	@Test
	public void cadaBotaoAbreSuaTela() throws Exception {
		abrirInicio();

		// botao clicks on inicio and builds the screen from the intent it started, so each call
		// consumes one started intent.
		MeusClientes pedido = botao(R.id.bIncluirPedido_telainicial, MeusClientes.class);
		// The order button and the clients button both reach MeusClientes; the TELA_PEDIDO extra
		// must be true here and false for the clients button.
		assertTrue(pedido.getIntent().getBooleanExtra("TELA_PEDIDO", false));
		assertEquals(2, linhas(pedido, R.id.lvClientesPorPesquisa_meusclientes));
		// isFinishing false means the screen stayed open after setup.
		assertFalse(botao(R.id.bPesquisarPedido_telainicial, ConsultaPedidoActivity.class).isFinishing());
		assertFalse(botao(R.id.bTabelaPrecos_telainicial, ConsultaProdutoActivity.class).isFinishing());
		MeusClientes clientes = botao(R.id.bMeusClientes_telainicial, MeusClientes.class);
		assertFalse(clientes.getIntent().getBooleanExtra("TELA_PEDIDO", true));
		assertEquals(2, linhas(clientes, R.id.lvClientesPorPesquisa_meusclientes));
		assertEquals(2, linhas(botao(R.id.bMinhaCobranca_telainicial, MinhaCobranca.class), R.id.lvCobrancas_minhacobranca));
		assertFalse(botao(R.id.bMeuDesempenho_telainicial, DesempenhoActivity.class).isFinishing());
		assertEquals(2, linhas(botao(R.id.bRoteiro_telainicial, Agenda.class), R.id.lvRoteiro_agenda));
		SincronizarDados sincronizar = botao(R.id.bSincronizar_telainicial, SincronizarDados.class);
		String servico = null;
		// Drains every service the sync screen started and keeps the class of the last one.
		for (Intent i; (i = shadowOf(sincronizar).getNextStartedService()) != null;) {
			servico = i.getComponent().getClassName();
		}
		assertEquals(SincronizacaoDadosFTPService.class.getName(), servico);
	}

	/** Clicks each button and checks that the given ones show the dialog with that title and open nothing. */
	private void verificarBloqueio(TelaInicial tela, String titulo, int... bloqueados) {
		for (int id : BOTOES) {
			tela.findViewById(id).performClick();
			// A button is blocked when its id is among the varargs; all the others must open a
			// screen.
			boolean bloqueado = java.util.Arrays.stream(bloqueados).anyMatch(b -> b == id);
			// getLatestDialog can still return an earlier, dismissed dialog, hence the
			// null-or-not-showing check for open buttons.
			AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
			if (bloqueado) {
				assertTrue(dialogo.isShowing());
				assertEquals(titulo, shadowOf(dialogo).getTitle().toString());
				// Dismissed so the next click's dialog check does not see this one still showing.
				dialogo.dismiss();
				assertNull(shadowOf(tela).getNextStartedActivity());
			} else {
				assertTrue(dialogo == null || !dialogo.isShowing());
				assertTrue(shadowOf(tela).getNextStartedActivity() != null);
			}
		}
	}

	@Test
	public void primeiroAcessoBloqueiaOsOitoBotoes() {
		TelaInicial tela = Robolectric.buildActivity(TelaInicial.class).setup().get();
		// Without instalarEmpresa this is first access; the AlterarBanco intent the home screen
		// starts by itself is consumed, so the checks see only intents from the clicks.
		shadowOf(tela).getNextStartedActivity();

		verificarBloqueio(tela, "Primeiro acesso", BOTOES);
	}

	@Test
	public void suspensaoBloqueiaTodosESincronizacaoObrigatoriaSeis() throws Exception {
		TelaInicial tela = abrirInicio();
		// Rows dated today in both tables; the pause and resume make the home screen read them.
		sql("ArgosPedidos.db3", "INSERT INTO UsuarioSuspenso (DataSuspensao) VALUES (date('now'))");
		sql("ArgosPedidos.db3", "INSERT INTO SincronizacaoObrigatoria (DataChecagem) VALUES (date('now'))");
		inicio.pause().resume();

		// Suspension takes precedence: all eight buttons show its title even though sync is also
		// required.
		verificarBloqueio(tela, "Usuário bloqueado", BOTOES);
		sql("ArgosPedidos.db3", "DELETE FROM UsuarioSuspenso");
		inicio.pause().resume();
		// With only required sync left, six buttons are blocked; bPesquisarPedido and bSincronizar
		// still open their screens.
		verificarBloqueio(tela, "Sincronização obrigatória", R.id.bIncluirPedido_telainicial, R.id.bTabelaPrecos_telainicial,
				R.id.bMeusClientes_telainicial, R.id.bMinhaCobranca_telainicial, R.id.bMeuDesempenho_telainicial, R.id.bRoteiro_telainicial);
	}

	@Test
	public void foraDoHorarioDeTrabalhoFechaATelaInicial() throws Exception {
		String[] dias = { "DOM", "SEG", "TER", "QUA", "QUI", "SEX", "SAB" };
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes this
		// array starting at DOM.
		int hoje = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		TelaInicial tela = abrirInicio();
		// A whole-day window for today must show no dialog.
		sql("Argos.db3", "INSERT INTO VendedorHorario (dia, horaInicio, horaFim) VALUES (?, '00:00', '23:59')", dias[hoje]);
		inicio.pause().resume();
		assertNull(ShadowDialog.getLatestDialog());

		// Moving the row to the next day, with (hoje + 1) % 7 turning Saturday's 6 into DOM's 0,
		// leaves today without hours, reported as Sem Expediente.
		sql("Argos.db3", "UPDATE VendedorHorario SET dia = ?", dias[(hoje + 1) % 7]);
		inicio.pause().resume();
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Você não pode utilizar o Argos agora, pois está fora do horário de trabalho " + dias[hoje] + ": Sem Expediente",
				shadowOf(dialogo).getMessage().toString());
		assertFalse(shadowOf(dialogo).isCancelable());
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so work queued by the click has run before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tela.isFinishing());
	}

	@Test
	public void pedidosNaoEnviadosGeramNotificacaoAoVoltarAoInicio() throws Exception {
		// Notificacao keeps the NotificationManager of the process it first met; each test has its own application.
		Field gerenciador = Notificacao.class.getDeclaredField("mNotificationManager");
		gerenciador.setAccessible(true);
		gerenciador.set(null, null);
		abrirInicio();
		// Orders with segurado 0 and NULL count as not sent, while segurado 1 does not, which
		// gives 2 in the title.
		sql("ArgosPedidos.db3", "INSERT INTO Pedido (_id, numero, cliente, segurado) VALUES (1, '10100001', 'C001', 0), (2, '10100002', 'C002', NULL), "
				+ "(3, '10100003', 'C002', 1)");
		inicio.pause().resume();

		NotificationManager notificacoes = (NotificationManager) inicio.get().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("2 pedidos não enviados", shadowOf(shadowOf(notificacoes).getNotification(1)).getContentTitle().toString());
		// Deleting ids 1 and 2 leaves only the segurado 1 order, so notification 1 must be
		// removed.
		sql("ArgosPedidos.db3", "DELETE FROM Pedido WHERE _id < 3");
		inicio.pause().resume();
		assertNull(shadowOf(notificacoes).getNotification(1));
	}
}
