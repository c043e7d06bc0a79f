/*
 * Covers the company-management paths reached from the home menu: deleting a draft order,
 * switching between stored company bases and back, deleting a stored base with a swipe, restoring
 * a backup on first access, running initialisation scripts and mailing data to support.
 * abrirInicial installs a company and keeps the home controller in inicial, which
 * abrirAlterarBanco then uses to open the company screen through its menu entry. guardarEmpresa
 * places a second company's base in the database folder under the name the company screen lists.
 * Dialogs are driven with mensagem, which reads the latest one, and responder, which presses a
 * button and idles the looper; table sizes are checked with contar.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipInputStream;

import mob10.android.framework.bd.Repositorio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import raldetec.argos.BaseTeste;
import raldetec.argos.R;

import stubs.ServidorSincronizacao;

public class EmpresasTest extends BaseTeste {

	/**
	 * Controller of the home screen opened by abrirInicial. It is kept so tests can pause and
	 * resume the screen and read the intents it starts.
	 */
	private ActivityController<TelaInicial> inicial;

	/** Installs demo/JoaoSilva (with the given company-data statements) and opens the home screen. */
	private TelaInicial abrirInicial(String... sqlEmpresa) throws Exception {
		instalarEmpresa(sqlEmpresa);
		inicial = Robolectric.buildActivity(TelaInicial.class).setup();
		// Drains every activity the home screen started during setup, so later
		// getNextStartedActivity calls return only the intents fired by the test's own actions.
		while (shadowOf(inicial.get()).getNextStartedActivity() != null) {
		}
		return inicial.get();
	}

	/** Stores the company base of the given login as AlterarBanco finds it: <empresa>_<usuario>_Argos.db3. */
	private static void guardarEmpresa(String login) throws Exception {
		// ServidorSincronizacao.construirBase writes the login's base into this zip; only its
		// first entry is copied out.
		File zip = File.createTempFile("Argos", ".zip");
		ServidorSincronizacao.construirBase(login, zip);
		try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
			z.getNextEntry();
			// The login's dot becomes an underscore, so "norte.AnaLima" is stored as
			// norte_AnaLima_Argos.db3. Files.copy without options throws if that file already
			// exists.
			Files.copy(z, Paths.get(PASTA_BD + login.replace('.', '_') + "_Argos.db3"));
		}
		zip.delete();
	}

	/** Builds the screen's options menu and picks the entry with the given title. */
	private static void menu(Activity tela, String titulo) {
		// RoboMenu gives a real Menu that onCreateOptionsMenu fills, so entries can be picked by
		// their visible title.
		Menu menu = new RoboMenu(tela);
		tela.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(titulo)) {
				tela.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		// Reached only when no entry's title matches exactly; the test then fails naming the
		// missing title.
		throw new AssertionError("sem menu " + titulo);
	}

	private static void responder(int botao) {
		// Presses the button on the most recent dialog, then idles the main looper. This makes any
		// dialog or activity posted by the click available before the next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String mensagem() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String contar(String banco, String tabela) {
		// The count comes back as a String such as "0", which the tests compare with string
		// literals. The table name is concatenated straight into the query.
		Cursor c = Repositorio.getDataBase(banco).rawQuery("SELECT COUNT(*) FROM " + tabela, null);
		c.moveToFirst();
		String n = c.getString(0);
		c.close();
		return n;
	}

	private AlterarBanco abrirAlterarBanco() {
		menu(inicial.get(), "Alterar empresa");
		// The menu entry must start AlterarBanco, and that same intent then builds the activity.
		Intent intent = shadowOf(inicial.get()).getNextStartedActivity();
		assertEquals(AlterarBanco.class.getName(), intent.getComponent().getClassName());
		AlterarBanco tela = Robolectric.buildActivity(AlterarBanco.class, intent).setup().get();
		// Idling runs anything the screen posted during setup before the test inspects its list.
		ShadowLooper.idleMainLooper();
		return tela;
	}

	@Test
	public void excluirRascunhoPeloMenu() throws Exception {
		abrirInicial();
		ConsultaPedidoTest.criarRascunho("01010001", "C001", "NF", "37.80", "1001:2:18.90");

		menu(inicial.get(), "Excluir Rascunho");
		assertEquals("Deseja realmente excluir o pedido que está no rascunho?", mensagem());
		// Answering No must leave the draft's single item in place. The second menu call asks
		// again, and Yes then empties both draft tables.
		responder(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("1", contar("ArgosPedidos.db3", "RascunhoPedidoItens"));
		menu(inicial.get(), "Excluir Rascunho");
		responder(AlertDialog.BUTTON_POSITIVE);

		assertEquals("0", contar("ArgosPedidos.db3", "RascunhoPedido"));
		assertEquals("0", contar("ArgosPedidos.db3", "RascunhoPedidoItens"));
	}

	@Test
	public void trocarDeEmpresaEVoltarGuardaOsPedidos() throws Exception {
		abrirInicial();
		guardarEmpresa("norte.AnaLima");
		// A journal left beside a kept base is not another company.
		Files.write(Paths.get(PASTA_BD + "norte_AnaLima_Argos.db3-journal"), new byte[0]);
		ConsultaPedidoTest.criarPedido("01010001", "C001", "NF", "37.80", "1001:2:18.90");
		AlterarBanco alterar = abrirAlterarBanco();
		assertEquals("DEMO - JoaoSilva", ((TextView) alterar.findViewById(R.id.tvEmpresaAtual_alterarbanco)).getText().toString());
		ListView bancos = alterar.findViewById(R.id.lvBancos_alterarbanco);
		// Only norte/AnaLima is listed; the journal file beside it adds no entry.
		assertEquals(1, bancos.getAdapter().getCount());

		// Clicking row 0 asks to swap companies. After Yes and the confirmation, the company
		// screen finishes.
		bancos.performItemClick(bancos.getAdapter().getView(0, null, bancos), 0, 0);
		assertEquals("Deseja substituir a empresa/usuario atual por norte/AnaLima?", mensagem());
		responder(AlertDialog.BUTTON_POSITIVE);
		assertEquals("A empresa foi alterada", mensagem());
		responder(AlertDialog.BUTTON_POSITIVE);
		assertTrue(alterar.isFinishing());

		// The outgoing company's two bases are kept under the demo_JoaoSilva_ prefix, so the user
		// can switch back to it later.
		assertTrue(new File(PASTA_BD + "demo_JoaoSilva_Argos.db3").exists() && new File(PASTA_BD + "demo_JoaoSilva_ArgosPedidos.db3").exists());
		// Pausing and resuming makes the home screen show the new company in its action bar. The
		// new company starts with no orders.
		inicial.pause().resume();
		assertEquals("Ana Lima / Norte Atacado", inicial.get().getSupportActionBar().getTitle() + " / " + inicial.get().getSupportActionBar().getSubtitle());
		assertEquals("0", contar("ArgosPedidos.db3", "Pedido"));

		// With norte now current, row 0 of the rebuilt list is the kept demo base. Switching back
		// restores its one order and keeps norte's order base beside it.
		alterar = abrirAlterarBanco();
		bancos = alterar.findViewById(R.id.lvBancos_alterarbanco);
		bancos.performItemClick(bancos.getAdapter().getView(0, null, bancos), 0, 0);
		responder(AlertDialog.BUTTON_POSITIVE);
		assertEquals("demo", Repositorio.getDataBase("Argos.db3").compileStatement("SELECT empresa FROM Sincronizacao").simpleQueryForString());
		assertEquals("1", contar("ArgosPedidos.db3", "Pedido"));
		assertTrue(new File(PASTA_BD + "norte_AnaLima_ArgosPedidos.db3").exists());
	}

	@Test
	public void excluirEmpresaGuardadaComDeslize() throws Exception {
		abrirInicial();
		guardarEmpresa("norte.AnaLima");
		// A one-byte orders file gives norte a second base file, so the deletion is checked on
		// both files.
		Files.write(Paths.get(PASTA_BD + "norte_AnaLima_ArgosPedidos.db3"), new byte[] { 1 });
		AlterarBanco alterar = abrirAlterarBanco();
		ListView bancos = alterar.findViewById(R.id.lvBancos_alterarbanco);
		View linha = bancos.getChildAt(0);
		Button apagar = linha.findViewById(R.id.bExcluirBanco_linhaalterarbanco);
		// The delete button stays hidden until the row is swiped.
		assertEquals(View.INVISIBLE, apagar.getVisibility());

		long t = SystemClock.uptimeMillis();
		float y = linha.getTop() + linha.getHeight() / 2f;
		// A left swipe across the middle of row 0, from x 300 through 200 to 60 over 40 ms,
		// reveals the row's delete button.
		bancos.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		bancos.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, y, 0));
		bancos.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, y, 0));
		assertEquals(View.VISIBLE, apagar.getVisibility());
		apagar.performClick();
		assertEquals("DESEJA REALMENTE EXCLUIR EMPRESA/USUÁRIO norte/AnaLima?", mensagem());
		responder(AlertDialog.BUTTON_POSITIVE);

		// Both of norte's files are gone while the active Argos.db3 is untouched. After the
		// success message, the screen restarts itself.
		assertFalse(new File(PASTA_BD + "norte_AnaLima_Argos.db3").exists() || new File(PASTA_BD + "norte_AnaLima_ArgosPedidos.db3").exists());
		assertTrue(new File(PASTA_BD + "Argos.db3").exists());
		assertEquals("A empresa foi excluída com sucesso", mensagem());
		responder(AlertDialog.BUTTON_POSITIVE);
		assertEquals(AlterarBanco.class.getName(), shadowOf(alterar).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void restaurarBackupNoPrimeiroAcesso() throws Exception {
		// With no company installed, the home screen starts AlterarBanco on its own; that intent
		// builds the screen used here.
		TelaInicial tela = Robolectric.buildActivity(TelaInicial.class).setup().get();
		AlterarBanco alterar = Robolectric.buildActivity(AlterarBanco.class, shadowOf(tela).getNextStartedActivity()).setup().get();
		menu(alterar, "Restaurar backup");
		// On the first attempt there is no ArgosBackup.db3 in the folder, so the screen only
		// reports that there is nothing to restore.
		assertEquals("Tem certeza que deseja restaurar o backup?", mensagem());
		responder(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Não existe backup para recuperar", mensagem());

		guardarEmpresa("demo.JoaoSilva");
		// The demo base renamed to ArgosBackup.db3 is what the restore loads, so the active base
		// gains seller João Silva.
		Files.move(Paths.get(PASTA_BD + "demo_JoaoSilva_Argos.db3"), Paths.get(PASTA_BD + "ArgosBackup.db3"));
		menu(alterar, "Restaurar backup");
		responder(AlertDialog.BUTTON_POSITIVE);
		assertEquals("João Silva", Repositorio.getDataBase("Argos.db3").compileStatement("SELECT nome FROM Vendedor").simpleQueryForString());
	}

	@Test
	public void inicializarBaseRodaScriptsEEnviaErrosAoSuporte() throws Exception {
		// Two scripts run in ordem order: first a view joining Fornecedor and Produto, then a
		// CREATE TABLE for Produto, which fails because the table already exists.
		abrirInicial("INSERT INTO Argos_Inicializacao (_id, ddl, ordem) VALUES (100, 'CREATE VIEW vFornecedorProduto AS SELECT f.nome, p.descricao FROM Fornecedor f JOIN Produto p ON p.fornecedor = f.codigo', 1), "
				+ "(101, 'CREATE TABLE Produto (codigo TEXT)', 2)");
		AlterarBanco alterar = abrirAlterarBanco();

		menu(alterar, "Inicializar base");

		// The view still returns 3 rows, so the failing script does not undo the one before it.
		// The error shows in a toast and is kept as one row of LogErroInicializacao.
		assertEquals("3", contar("Argos.db3", "vFornecedorProduto"));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\ntable Produto already exists"));
		assertEquals("1", contar("Argos.db3", "LogErroInicializacao"));

		// A fresh home screen finds the pending log and offers to mail it. Yes starts an
		// ACTION_SEND intent carrying the error text and empties the log.
		TelaInicial tela = Robolectric.buildActivity(TelaInicial.class).setup().get();
		assertEquals("Existem erros não enviados ao suporte. Deseja enviar agora?", mensagem());
		responder(AlertDialog.BUTTON_POSITIVE);
		Intent email = shadowOf(tela).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("suporte@suporte.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("ARGOS - Erros inicialização", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("table Produto already exists"));
		assertEquals("0", contar("Argos.db3", "LogErroInicializacao"));
	}

	@Test
	public void enviarBaseDePedidosAoSuporte() throws Exception {
		TelaInicial tela = abrirInicial();
		ConsultaPedidoTest.criarPedido("01010001", "C001", "NF", "37.80", "1001:2:18.90");

		// The support entry zips the orders base under the external files folder and attaches it
		// through the app's content provider. The test unzips that file to check the order it
		// holds.
		menu(tela, "Email suporte");

		Intent email = shadowOf(tela).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("suporte@suporte.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("ARGOS - Base de pedidos - Demo Distribuidora.João Silva", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("raldetec.argos.provider", ((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
		File zip = new File(tela.getExternalFilesDir(null), "argos/bkp/Demo Distribuidora/PedidosBackup.zip");
		File copia = File.createTempFile("Pedidos", ".db3");
		try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
			z.getNextEntry();
			Files.copy(z, copia.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		// The unzipped copy is opened read-only through its own handle, separate from the app's
		// databases.
		SQLiteDatabase bd = SQLiteDatabase.openDatabase(copia.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals("01010001", bd.compileStatement("SELECT numero FROM Pedido").simpleQueryForString());
		bd.close();
	}
}
