package raldetec.argos.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;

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
}
