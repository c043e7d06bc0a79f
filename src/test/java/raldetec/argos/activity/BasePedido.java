package raldetec.argos.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import mob10.android.framework.bd.Repositorio;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import raldetec.argos.BaseTeste;
import raldetec.argos.R;

/**
 * Drives the order screens as the app joins them: home "Incluir Pedido", client list, Pedido,
 * product search and ManterItem, on the demo company's client C001.
 */
@Config(shadows = { AbasReais.Atividade.class, AbasReais.Host.class, AbasReais.Aba.class })
public abstract class BasePedido extends BaseTeste {
	protected ActivityController<Pedido> pedido;
	protected ActivityController<ConsultaProdutoActivity> produtos;

	@Before
	public void prepararEmpresa() throws Exception {
		instalarEmpresa();
		// No exit date, so closing does not depend on the weekday.
		parametro("Pedido.PrazoDataSaida", "I", "-1");
		// The search keeps its last list in a static field, which a new process starts without.
		ConsultaProdutoFragmentFornecedor.lvSelecionada = null;
		// The order screen's background task runs at once; its result is posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	protected void parametro(String chave, String tipo, String valor) {
		sql("Argos.db3", "DELETE FROM Parametros WHERE CHAVE = ?", chave);
		sql("Argos.db3", "INSERT INTO Parametros (CHAVE, TIPO, VALOR) VALUES (?, ?, ?)", chave, tipo, valor);
	}

	/** First row of a query on the orders database, as text; null when there is none. */
	protected String[] linha(String sql, String... valores) {
		Cursor c = Repositorio.getDataBase("ArgosPedidos.db3").rawQuery(sql, valores);
		String[] r = null;
		if (c.moveToFirst()) {
			r = new String[c.getColumnCount()];
			for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
		}
		c.close();
		return r;
	}

	protected int contar(String tabela) {
		return Integer.parseInt(linha("SELECT count(*) FROM " + tabela)[0]);
	}

	/** Opens the screen the origin started last with that class, with the intent it sent. */
	protected <T extends Activity> ActivityController<T> abrir(Activity origem, Class<T> tela) {
		Intent i;
		while ((i = shadowOf(origem).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && tela.getName().equals(i.getComponent().getClassName())) {
				ActivityController<T> c = Robolectric.buildActivity(tela, i).setup();
				ShadowLooper.idleMainLooper();
				return c;
			}
		}
		fail(origem.getClass().getSimpleName() + " não abriu " + tela.getSimpleName());
		return null;
	}

	/** Taps the first row whose data holds the text, with the row view the list's adapter builds. */
	protected void clicar(ListView lista, String texto, boolean longo) {
		ListAdapter a = lista.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (String.valueOf(a.getItem(i)).contains(texto)) {
				if (longo) lista.getOnItemLongClickListener().onItemLongClick(lista, a.getView(i, null, lista), i, a.getItemId(i));
				else lista.performItemClick(a.getView(i, null, lista), i, a.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("nenhuma linha com " + texto);
	}

	protected void clicar(Activity tela, int id) {
		tela.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Answers the dialog on screen with the given button and returns its message. */
	protected String responder(int botao) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("nenhum diálogo aberto", d != null && d.isShowing());
		String mensagem = String.valueOf(shadowOf(d).getMessage());
		d.getButton(botao).performClick();
		ShadowLooper.idleMainLooper();
		return mensagem;
	}

	/** Home "Incluir Pedido", then the client C001 in the client list. */
	protected Pedido novoPedido() {
		TelaInicial inicial = Robolectric.buildActivity(TelaInicial.class).setup().get();
		clicar(inicial, R.id.bIncluirPedido_telainicial);
		MeusClientes clientes = abrir(inicial, MeusClientes.class).get();
		clicar(clientes.findViewById(R.id.lvClientesPorPesquisa_meusclientes), "C001", false);
		pedido = abrir(clientes, Pedido.class);
		return pedido.get();
	}

	/** The order's "+", then the supplier and the product in the product search. */
	protected ManterItem abrirProduto(String fornecedor, String produto) {
		clicar(pedido.get(), R.id.ibIncluir_itenspedido);
		produtos = abrir(pedido.get(), ConsultaProdutoActivity.class);
		clicar(produtos.get().findViewById(R.id.lvFornecedores_consultaproduto), fornecedor, false);
		clicar(produtos.get().findViewById(R.id.lvProdutosPorFornecedor_consultaproduto), produto, false);
		return abrir(produtos.get(), ManterItem.class).get();
	}

	/** "Vender" on the item screen, then back from the search to the order, which rebuilds its totals on resume. */
	protected void vender(ManterItem item) {
		clicar(item, R.id.bVender_manteritem);
		assertTrue("o item não foi vendido", item.isFinishing());
		if (produtos != null) produtos.pause().stop().destroy();
		produtos = null;
		pedido.pause().resume();
		ShadowLooper.idleMainLooper();
	}

	/** Adds the product with the quantity set by the "+" button. */
	protected void incluir(String fornecedor, String produto, int quantidade) {
		ManterItem item = abrirProduto(fornecedor, produto);
		mais(item, quantidade);
		vender(item);
	}

	protected void mais(ManterItem item, int vezes) {
		for (int i = 0; i < vezes; i++) clicar(item, R.id.bMaisQuantidade_manteritem);
	}

	/** "Encerrar" and "Sim"; returns the confirmation's text. */
	protected String encerrar() {
		clicar(pedido.get(), R.id.bEncerrar_pedido);
		return responder(AlertDialog.BUTTON_POSITIVE);
	}
}
