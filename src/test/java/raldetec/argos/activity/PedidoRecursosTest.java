package raldetec.argos.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import raldetec.argos.R;
import raldetec.argos.util.Constantes;

/** Order tools beyond the item's price and quantity: client change, last price, calculator, photos, patrimony, contact. */
public class PedidoRecursosTest extends BasePedido {

	@Test
	public void trocarClienteSoComAsMesmasCondicoes() {
		String condicoes = "UPDATE Cliente SET descontoMaximoEmpresa = 10, descontoComercialAutomatico = 0, descontoComercialMaximo = 0 WHERE codigo = ?";
		sql("Argos.db3", condicoes, "C001");
		Pedido tela = novoPedido();
		incluir("Laticínios", "1001", 1);

		clicar(tela, R.id.bNomeCliente_pedido);
		assertTrue(tela.isFinishing());
		MeusClientes clientes = abrir(tela, MeusClientes.class).get();
		clicar(clientes.findViewById(R.id.lvClientesPorPesquisa_meusclientes), "C002", false);
		assertEquals("O estado e as condições de desconto precisam ser iguais ao cliente Bom Preço", responder(AlertDialog.BUTTON_POSITIVE));
		assertEquals("C001", linha("SELECT cliente FROM RascunhoPedido")[0]);

		sql("Argos.db3", condicoes, "C002");
		clicar(clientes.findViewById(R.id.lvClientesPorPesquisa_meusclientes), "C002", false);
		pedido = abrir(clientes, Pedido.class);
		assertEquals("C002 - Pão Quente", texto(pedido.get(), R.id.bNomeCliente_pedido));
		assertArrayEquals(new String[] { "C002", "1" }, linha("SELECT r.cliente, count(i._id) FROM RascunhoPedido r JOIN RascunhoPedidoItens i ON i.pedido = r.numero"));
	}

	@Test
	public void repetirUltimoPrecoDoCliente() {
		novoPedido();
		sql("ArgosPedidos.db3", "INSERT INTO PrecoUltimoPedido (cliente, produto, preco, desconto, quantidade) VALUES (?, ?, ?, 0, 1), (?, ?, ?, 0, 1)", "C001", "1001", 18, "C001", "1002", 5);
		ManterItem item = abrirProduto("Laticínios", "1001");
		mais(item, 1);
		clicar(item, R.id.bRepetirPreco_manteritem);
		assertEquals("18,00", texto(item, R.id.tvPreco_manteritem));
		assertEquals("Deseja repetir o preço dos próximos itens?", responder(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Constantes.repetirPrecos);
		vender(item);
		assertEquals("18", linha("SELECT preco FROM RascunhoPedidoItens WHERE produto = ?", "1001")[0]);

		// The next item takes its last price by itself, held at today's limits.
		item = abrirProduto("Laticínios", "1002");
		assertEquals("Não foi possível aplicar o último preço devido a mudanças ocorridas na política de descontos", responder(AlertDialog.BUTTON_POSITIVE));
		assertEquals("8,82", texto(item, R.id.tvPreco_manteritem));
	}

	@Test
	public void calculadoraInstaladaOuDoSistema() throws Exception {
		novoPedido();
		ManterItem item = abrirProduto("Laticínios", "1001");
		clicar(item, R.id.bCalculadora_manteritem);
		Intent sistema = shadowOf(item).getNextStartedActivity();
		assertTrue(sistema.hasCategory(Intent.CATEGORY_APP_CALCULATOR));

		ComponentName calculadora = new ComponentName("net.tecnotopia.SimpleCalculator", "net.tecnotopia.SimpleCalculator.Main");
		IntentFilter filtro = new IntentFilter(Intent.ACTION_MAIN);
		filtro.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(item.getPackageManager()).addActivityIfNotPresent(calculadora);
		shadowOf(item.getPackageManager()).addIntentFilterForActivity(calculadora, filtro);
		clicar(item, R.id.bCalculadora_manteritem);
		assertEquals(calculadora, shadowOf(item).getNextStartedActivity().getComponent());
	}

	/** The campaign dialog of the search screen, opened by a tap on the campaign row or by itself. */
	private View dialogoCampanha(ConsultaProdutoActivity busca) {
		DialogFragment f = (DialogFragment) busca.getSupportFragmentManager().findFragmentByTag("campanha");
		assertTrue("a campanha não abriu", f != null && f.getDialog().isShowing());
		return f.getDialog().getWindow().getDecorView();
	}

	@Test
	public void itensDeCampanhaIncluidosEExcluidos() {
		sql("Argos.db3", "INSERT INTO Campanha (codigo, descricao, inicio, fim) VALUES (?, ?, date('now', 'localtime', '-1 day') || ' 00:00:00', date('now', 'localtime', '+5 days') || ' 00:00:00')", "10", "Laticínios em dobro");
		sql("Argos.db3", "INSERT INTO CampanhaItens (campanha, seq, produto, desconto, qtdMinima, qtdMaxima) VALUES (?, 1, ?, 10, 2, 6), (?, 2, ?, 0, 1, 0)", "10", "1001", "10", "1002");
		Pedido tela = novoPedido();
		clicar(tela, R.id.ibIncluir_itenspedido);
		produtos = abrir(tela, ConsultaProdutoActivity.class);
		((ViewPager) produtos.get().findViewById(R.id.view_pager_consultaproduto)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		clicar(produtos.get().findViewById(R.id.lvCampanhas_consultaproduto), "Laticínios em dobro", false);
		View d = dialogoCampanha(produtos.get());
		assertEquals("Adicionar\nItens", ((Button) d.findViewById(R.id.bAtualizarItensCampanha_consultaprodutoitem)).getText().toString());
		ListView itens = d.findViewById(R.id.lvCampanhaItens_consultaprodutoitem);
		((EditText) itens.getAdapter().getView(0, null, itens).findViewById(R.id.etQuantidade_linhacampanhaitem)).setText("1");
		d.findViewById(R.id.bAtualizarItensCampanha_consultaprodutoitem).performClick();
		assertEquals("As quantidades mínimas e máximas estão incorretas", ShadowToast.getTextOfLatestToast());
		assertEquals(0, contar("RascunhoPedidoItens"));

		d.findViewById(R.id.bPreencherCampanha_consultaprodutoitem).performClick();
		d.findViewById(R.id.bAtualizarItensCampanha_consultaprodutoitem).performClick();
		assertTrue(produtos.get().isFinishing());
		assertArrayEquals(new String[] { "1001", "2", "17.01", "18.9", "10", "10" }, linha("SELECT produto, quantidade, preco, precoTabela, desconto, campanha FROM RascunhoPedidoItens ORDER BY produto"));
		assertEquals("1002", linha("SELECT produto FROM RascunhoPedidoItens WHERE campanha = ? AND quantidade = 1", "10")[0]);
		produtos.pause().stop().destroy();
		pedido.pause().resume();
		ShadowLooper.idleMainLooper();

		// A tap on a campaign item reopens the campaign with its quantities; "Excluir" takes them all out.
		clicar((ListView) tela.findViewById(R.id.lvItens_itenspedido), "Manteiga", false);
		produtos = abrir(tela, ConsultaProdutoActivity.class);
		d = dialogoCampanha(produtos.get());
		itens = d.findViewById(R.id.lvCampanhaItens_consultaprodutoitem);
		assertEquals("2", ((EditText) itens.getAdapter().getView(0, null, itens).findViewById(R.id.etQuantidade_linhacampanhaitem)).getText().toString());
		d.findViewById(R.id.bExcluirItensCampanha_consultaprodutoitem).performClick();
		assertTrue(produtos.get().isFinishing());
		assertEquals(0, contar("RascunhoPedidoItens"));
	}
}
