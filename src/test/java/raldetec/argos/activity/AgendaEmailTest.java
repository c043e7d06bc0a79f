/*
 * Follows the route screen's option menu to the e-mail it sends: with the inclusion parameter set
 * and a value on one route row, confirming the dialog must start a chooser around a message whose
 * recipient, subject and body come from the company data and today's route.
 */
package raldetec.argos.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import mob10.android.framework.util.DataUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import raldetec.argos.R;

@Config(shadows = { AbasReais.Atividade.class, AbasReais.Host.class, AbasReais.Aba.class })
public class AgendaEmailTest extends TelasTeste {

	@Test
	public void enviaAgendaApresentadaAoSupervisor() throws Exception {
		abrirInicio();
		sql("Argos.db3", "INSERT INTO Parametros (CHAVE, TIPO, VALOR) VALUES (?, ?, ?)", "Agenda.PermitirInclusao", "B", "S");
		sql("Argos.db3", "UPDATE AgendaPedidos SET ValorPedido = ? WHERE Cliente = ?", 1234.5, "C002");
		// The home screen is paused and resumed after both writes, before its route button is
		// used.
		inicio.pause().resume();
		Agenda agenda = botao(R.id.bRoteiro_telainicial, Agenda.class);

		RoboMenu menu = new RoboMenu(agenda);
		agenda.onCreateOptionsMenu(menu);
		assertEquals("Enviar agenda apresentada por e-mail", menu.getItem(0).getTitle());
		agenda.onOptionsItemSelected(menu.getItem(0));
		// The confirmation is posted to the main looper, so the looper runs before the dialog is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirmacao = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Deseja enviar e-mail com o roteiro do período apresentado?", shadowOf(confirmacao).getMessage().toString());
		confirmacao.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent escolha = shadowOf(agenda).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
		// The chooser carries the mail intent as its EXTRA_INTENT.
		Intent email = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertArrayEquals(new String[] { "supervisor@demo.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String hoje = DataUtil.formataData(DataUtil.getDateInicio(), null);
		assertEquals("ARGOS - Agenda " + hoje + " à " + hoje + " - Vendedor 0101 - João Silva", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// Rows are numbered in route order under the day's date; only C002 has a value, so only it
		// shows one, 1234.5 as 1.234,50.
		assertEquals("\n" + DataUtil.formataData(DataUtil.getDateInicio(), "dd/MM/yyyy") + ":\n1) C001 - Bom Preço\n2) C002 - Pão Quente: 1.234,50\n",
				email.getStringExtra(Intent.EXTRA_TEXT));
	}
}
