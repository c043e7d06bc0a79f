/*
 * Sends a charge receipt from RecebimentoCobranca to the stub sync server and checks the message
 * that ends the send, plus what stays unsent. Each test opens the home screen, builds the receipt
 * screen for charge 1, clicks save and waits for the first alert that is not a progress dialog.
 * Failures are driven by an unknown user in Sincronizacao or by stopping the stub server, and the
 * local tables are read back through RepositorioCobranca.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mob10.android.framework.bd.Repositorio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import raldetec.argos.BaseServidorTeste;
import raldetec.argos.R;
import raldetec.argos.bd.RepositorioCobranca;
import stubs.ServidorSincronizacao;

public class RecebimentoCobrancaTest extends BaseServidorTeste {
	static {
		// As on a device, the Spinner tells its listener after layout, with the row view the screen reads.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@Test
	public void recebimentoEnviadoFicaMarcado() throws Exception {
		abrirTelaInicial();
		// A successful send leaves nothing unsent, and the server receives title T-5001.
		assertEquals("Recebimento de cobrança enviado", receber());
		assertEquals(0, naoEnviados());
		assertEquals("T-5001", ServidorSincronizacao.recebimentos().get(0).get("NumTitulo"));
	}

	@Test
	public void recebimentoRecusadoMostraErro() throws Exception {
		abrirTelaInicial();
		// The server refuses a user it does not know, so the receipt stays unsent.
		Repositorio.getDataBase("Argos.db3").execSQL("UPDATE Sincronizacao SET usuario = ?", new Object[] { "Desconhecido" });
		assertEquals("Erro ao enviar recebimento de cobrança", receber());
		assertEquals(1, naoEnviados());
	}

	@Test
	public void servidorForaDoArMostraErroDeConexao() throws Exception {
		abrirTelaInicial();
		// With the stub server stopped, the error asks the user to check the connection instead.
		ServidorSincronizacao.parar();
		assertEquals("Erro ao enviar dados. Verifique sua conexão com a internet", receber());
		assertEquals(1, naoEnviados());
	}

	@Test
	public void pendentesEnviadosEmLote() throws Exception {
		abrirTelaInicial();
		Cursor c = Repositorio.getDataBase("Argos.db3").rawQuery("SELECT usuario FROM Sincronizacao", null);
		c.moveToFirst();
		String usuario = c.getString(0);
		c.close();
		// The first receipt fails under an unknown user. The real user is then restored so that
		// the second send succeeds and reports the one left behind.
		Repositorio.getDataBase("Argos.db3").execSQL("UPDATE Sincronizacao SET usuario = ?", new Object[] { "Desconhecido" });
		receber();
		Repositorio.getDataBase("Argos.db3").execSQL("UPDATE Sincronizacao SET usuario = ?", new Object[] { usuario });

		assertEquals("Recebimento de cobrança enviado. Ainda resta 1 recebimento que não foi sincronizado. Deseja enviar agora?", receber());
		// Accepting sends the pending receipt. The wait ends when the dialog reports every receipt
		// sent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		aguardar(new Callable<Boolean>() {
			public Boolean call() {
				return "Todos os recebimentos de cobrança enviados".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			}
		});
		assertEquals(0, naoEnviados());
		assertEquals(2, ServidorSincronizacao.recebimentos().size());
		// The pending one goes with its charge's client, type and due date, as the new one does.
		List<Map<String, String>> r = ServidorSincronizacao.recebimentos();
		// Compares both receipts with the first one's due date, so they must share client C001,
		// type BO and due date.
		for (int i = 0; i < 2; i++)
			assertEquals("C001 BO " + r.get(0).get("DataVencimento"), r.get(i).get("CodigoCliente") + " " + r.get(i).get("TipoCobranca") + " " + r.get(i).get("DataVencimento"));
	}

	@Test
	public void dataIlegivelNaoSalvaEONovoSalvarGrava() throws Exception {
		abrirTelaInicial();
		RecebimentoCobranca tela = Robolectric.buildActivity(RecebimentoCobranca.class,
				new Intent(app, RecebimentoCobranca.class).putExtra("ID_COBRANCA", 1)).setup().get();
		EditText data = tela.findViewById(R.id.etDataRecebimento_recebimentocobranca);
		// A date without a year fails validation, so the save sends nothing and stores nothing.
		data.setText("12/03");
		assertEquals("\n- Digite a data do recebimento", salvar(tela));
		assertEquals(0, recebimentos());

		data.setText("12/03/2026");
		assertEquals("Recebimento de cobrança enviado", salvar(tela));
		assertEquals(1, recebimentos());
		// Saved again on the same screen, the stored receipt is updated.
		assertEquals("Recebimento de cobrança enviado", salvar(tela));
		assertEquals(1, recebimentos());
	}

	/** Saves the suggested receipt of the demo charge and returns the message of the dialog that ends the send. */
	private String receber() throws Exception {
		return salvar(Robolectric.buildActivity(RecebimentoCobranca.class,
				new Intent(app, RecebimentoCobranca.class).putExtra("ID_COBRANCA", 1)).setup().get());
	}

	private String salvar(RecebimentoCobranca tela) throws Exception {
		// Clears earlier dialogs, so the latest one found below comes from this click.
		ShadowAlertDialog.reset();
		tela.findViewById(R.id.bSalvar_recebimentocobranca).performClick();
		// A ProgressDialog is also an AlertDialog, so the wait skips it and stops at the dialog
		// that ends the send.
		aguardar(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			}
		});
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialogo).getMessage().toString();
	}

	private int recebimentos() {
		// Counts the stored receipts for title T-5001 and closes the cursor before returning.
		Cursor c = RepositorioCobranca.instance().retornarRecebimentoPeloTitulo("T-5001");
		int n = c.getCount();
		c.close();
		return n;
	}

	private int naoEnviados() {
		// Counts the receipts not yet sent and closes the cursor before returning.
		Cursor c = RepositorioCobranca.instance().listarRecebimentoNaoEnviado();
		int n = c.getCount();
		c.close();
		return n;
	}
}
