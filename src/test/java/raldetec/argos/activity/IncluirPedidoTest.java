/*
 * Walks the order-entry screen through its main paths using the helpers of BasePedido. novoPedido
 * opens an order for client C001, which at once writes a draft row, and incluir, abrirProduto,
 * mais and vender add items that land in RascunhoPedidoItens. Closing with encerrar copies the
 * draft into Pedido and PedidoItens and clears both draft tables, while leaving with back keeps
 * the draft for the home button to reopen. Other tests change parameters or client data before
 * opening the order, to reach the blocking checks, repricing and editing of an already closed
 * order.
 */
package raldetec.argos.activity;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import raldetec.argos.R;

public class IncluirPedidoTest extends BasePedido {

	@Test
	public void pedidoDoClienteAoEncerramento() {
		Pedido tela = novoPedido();

		// The draft exists before any item is added, holding seller 0101, term 02 and a UUID
		// prefixed by the order number.
		String[] rascunho = linha("SELECT numero, cliente, vendedor, UUID, prazo FROM RascunhoPedido");
		assertEquals("01010001", rascunho[0]);
		assertEquals("C001", rascunho[1]);
		assertEquals("0101", rascunho[2]);
		assertTrue(rascunho[3], rascunho[3].startsWith("01010001-"));
		assertEquals("02", rascunho[4]);

		ManterItem item = abrirProduto("Laticínios", "1001");
		assertEquals("1001 - Queijo prato 500 g - Unidade", texto(item, R.id.tvItem_manteritem));
		// Selling stays disabled while the quantity is still zero.
		assertFalse(item.findViewById(R.id.bVender_manteritem).isEnabled());
		mais(item, 3);
		// Three units at 18,90 each: 3 × 18,90 = 56,70.
		assertEquals("56,70", texto(item, R.id.tvTotal_manteritem));
		vender(item);

		assertEquals("R$ 56,70", texto(tela, R.id.tvTotal_itenspedido));
		assertEquals("1", texto(tela, R.id.tvTotalItens_itenspedido));
		assertEquals("Deseja realmente Encerrar este Pedido?", encerrar());

		assertEquals("Pedido 01010001 cadastrado com sucesso", ShadowToast.getTextOfLatestToast());
		assertTrue(tela.isFinishing());
		// Values come back as SQLite text, so 56,70 reads "56.7". The item keeps its price, table
		// price 18.9 and zero discount.
		assertArrayEquals(new String[] { "C001", "02", "56.7", "1" }, linha("SELECT cliente, prazo, valorTotal, agendado FROM Pedido WHERE numero = ?", "01010001"));
		assertArrayEquals(new String[] { "1001", "3", "18.9", "18.9", "0" }, linha("SELECT produto, quantidade, preco, precoTabela, desconto FROM PedidoItens WHERE pedido = ?", "01010001"));
		assertEquals(0, contar("RascunhoPedido"));
		assertEquals(0, contar("RascunhoPedidoItens"));
	}

	@Test
	public void alterarEExcluirItens() {
		Pedido tela = novoPedido();
		incluir("Laticínios", "1001", 3);
		incluir("Laticínios", "1002", 2);
		// Adding two of 1002 raises 56,70 to 76,30, so 1002 sells at 19,60 / 2 = 9,80 each.
		assertEquals("R$ 76,30", texto(tela, R.id.tvTotal_itenspedido));
		ListView itens = tela.findViewById(R.id.lvItens_itenspedido);

		// With false the row opens the item screen; with true the same helper leads to the delete
		// question further down.
		clicar(itens, "Queijo", false);
		ManterItem item = abrir(tela, ManterItem.class).get();
		assertEquals("Quant.: 3", texto(item, R.id.bQuantidade_manteritem));
		assertEquals(View.VISIBLE, item.findViewById(R.id.bExcluir_manteritem).getVisibility());
		mais(item, 1);
		vender(item);
		// One more unit makes 4 at the unchanged price of 18.9.
		assertArrayEquals(new String[] { "4", "18.9" }, linha("SELECT quantidade, preco FROM RascunhoPedidoItens WHERE produto = ?", "1001"));

		clicar(itens, "Manteiga", true);
		assertEquals("Deseja realmente excluir o item Manteiga 200 g?", responder(AlertDialog.BUTTON_POSITIVE));
		assertNull(linha("SELECT _id FROM RascunhoPedidoItens WHERE produto = ?", "1002"));
		// Only 1001 is left: 4 × 18,90 = 75,60.
		assertEquals("R$ 75,60", texto(tela, R.id.tvTotal_itenspedido));
		assertEquals("1", texto(tela, R.id.tvTotalItens_itenspedido));

		clicar(itens, "Queijo", false);
		item = abrir(tela, ManterItem.class).get();
		// Deleting from the item screen finishes that screen and leaves the draft with no items.
		clicar(item, R.id.bExcluir_manteritem);
		assertEquals("Deseja realmente excluir o Item do Pedido?", responder(AlertDialog.BUTTON_POSITIVE));
		assertTrue(item.isFinishing());
		assertEquals(0, contar("RascunhoPedidoItens"));
	}

	@Test
	public void sairRetomarECancelarRascunho() {
		Pedido tela = novoPedido();
		incluir("Laticínios", "1001", 1);
		tela.onBackPressed();
		assertEquals("Deseja sair do pedido? (Os dados serão mantidos no rascunho)", responder(AlertDialog.BUTTON_POSITIVE));
		assertTrue(tela.isFinishing());

		// The home button reopens the kept draft, without the client list.
		TelaInicial inicial = Robolectric.buildActivity(TelaInicial.class).setup().get();
		clicar(inicial, R.id.bIncluirPedido_telainicial);
		pedido = abrir(inicial, Pedido.class);
		tela = pedido.get();
		assertEquals("C001 - Bom Preço", texto(tela, R.id.bNomeCliente_pedido));
		assertEquals("1", texto(tela, R.id.tvTotalItens_itenspedido));
		assertEquals(1, contar("RascunhoPedido"));

		// Cancel removes the draft and its items without writing any order.
		clicar(tela, R.id.bCancelar_pedido);
		assertEquals("Deseja realmente cancelar a criação deste Pedido?", responder(AlertDialog.BUTTON_POSITIVE));
		assertTrue(tela.isFinishing());
		assertEquals(0, contar("RascunhoPedido"));
		assertEquals(0, contar("RascunhoPedidoItens"));
		assertEquals(0, contar("Pedido"));
	}

	@Test
	public void encerrarComPendenciasMantemORascunho() {
		parametro("Pedido.PrazoDataSaida", "I", "0");
		Pedido tela = novoPedido();
		incluir("Laticínios", "1001", 1);
		// The exit date is moved to yesterday through the date picker, so the date check fails on
		// closing.
		clicar(tela, R.id.bDataSaida_pedido);
		DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar ontem = Calendar.getInstance();
		ontem.add(Calendar.DATE, -1);
		data.updateDate(ontem.get(Calendar.YEAR), ontem.get(Calendar.MONTH), ontem.get(Calendar.DAY_OF_MONTH));
		data.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

		// One unit totals 18,90, under the 50,00 minimum. Both problems come in one message, and
		// the order stays open with its draft item.
		encerrar();
		String pendencias = responder(AlertDialog.BUTTON_POSITIVE);
		assertTrue(pendencias, pendencias.contains("\n- O valor mínimo do pedido é de R$ 50,00"));
		assertTrue(pendencias, pendencias.contains("\n- A data de saída não pode ser anterior a data atual."));
		assertFalse(tela.isFinishing());
		assertEquals(0, contar("Pedido"));
		assertEquals(1, contar("RascunhoPedidoItens"));
	}

	@Test
	public void clienteSemTabelaDePrecoAbreOPedido() {
		sql("Argos.db3", "DELETE FROM Pedido_Cliente_TabelaPreco WHERE cliente = ?", "C001");
		Pedido tela = novoPedido();
		// Without a price table for C001 the order still opens, with the price-table spinner
		// hidden.
		assertEquals(View.INVISIBLE, tela.findViewById(R.id.sTabelaPreco_pedido).getVisibility());
	}

	@Test
	public void pedidoRetomadoGuardaAHoraDeInicio() {
		Pedido tela = novoPedido();
		incluir("Laticínios", "1001", 3);
		tela.onBackPressed();
		responder(AlertDialog.BUTTON_POSITIVE);
		// Sets the draft's start time to today at 12:30:00, which differs from the time the draft
		// is reopened below.
		sql("ArgosPedidos.db3", "UPDATE RascunhoPedido SET dataInicio = date('now', 'localtime') || ' 12:30:00'");

		TelaInicial inicial = Robolectric.buildActivity(TelaInicial.class).setup().get();
		clicar(inicial, R.id.bIncluirPedido_telainicial);
		pedido = abrir(inicial, Pedido.class);
		encerrar();
		// The closed order keeps the draft's start time, not the reopening time.
		assertTrue(linha("SELECT dataInicio FROM Pedido")[0].endsWith(" 12:30:00"));
	}

	@Test
	public void clienteSemVendaDescartaORascunho() {
		sql("Argos.db3", "UPDATE Pedido_Cliente_Situacao SET permiteVenda = 0 WHERE cliente = ?", "C001");
		Pedido tela = novoPedido();
		// Confirming the notice finishes the screen and discards the draft that opening had
		// created.
		assertEquals("A situação atual do cliente não permite venda.", responder(AlertDialog.BUTTON_POSITIVE));
		assertTrue(tela.isFinishing());
		assertEquals(0, contar("RascunhoPedido"));
	}

	@Test
	public void alterarPedidoNaoEnviado() {
		novoPedido();
		incluir("Laticínios", "1001", 3);
		encerrar();

		TelaInicial inicial = Robolectric.buildActivity(TelaInicial.class).setup().get();
		clicar(inicial, R.id.bPesquisarPedido_telainicial);
		ConsultaPedidoActivity consulta = abrir(inicial, ConsultaPedidoActivity.class).get();
		ListView pedidos = consulta.findViewById(R.id.lvPedidos_consultapedidos);
		// The order row is built straight from the adapter. Its edit button opens the order
		// screen, loaded with the stored items.
		View registro = pedidos.getAdapter().getView(0, null, pedidos);
		assertEquals("01010001", ((TextView) registro.findViewById(R.id.tvNumero_linhapedido)).getText().toString());
		registro.findViewById(R.id.ibAlterar_linhapedido).performClick();
		pedido = abrir(consulta, Pedido.class);
		assertEquals("R$ 56,70", texto(pedido.get(), R.id.tvTotal_itenspedido));

		// Two of 1002 at 9,80 bring the edited order to 56,70 + 19,60 = 76,30. The order is
		// updated in place, with two item rows and no draft left.
		incluir("Laticínios", "1002", 2);
		assertEquals("Deseja realmente Encerrar este Pedido?", encerrar());
		assertEquals("Pedido 01010001 alterado com sucesso", ShadowToast.getTextOfLatestToast());
		assertEquals(1, contar("Pedido"));
		assertEquals("76.3", linha("SELECT valorTotal FROM Pedido WHERE numero = ?", "01010001")[0]);
		assertEquals(2, contar("PedidoItens"));
		assertEquals(0, contar("RascunhoPedido"));
	}

	@Test
	public void trocaDePrazoReprecificaOsItens() {
		parametro("Pedido.ApresentarDescontoComercialPorItem", "B", "S");
		sql("Argos.db3", "UPDATE Pedido_Cliente_Prazo SET descontoComercial = ? WHERE cliente = ? AND codigo = ?", 10, "C001", "03");
		Pedido tela = novoPedido();
		incluir("Laticínios", "1001", 3);

		Spinner prazos = tela.findViewById(R.id.sPrazo_pedido);
		// The draft opens on term 02 at spinner position 1; position 2 is term 03.
		assertEquals(1, prazos.getSelectedItemPosition());
		prazos.setSelection(2);
		ShadowLooper.idleMainLooper();
		// Accepting applies term 03's 10% to both price and table price: 18,90 × 0,9 = 17,01, and
		// 3 × 17,01 = 51,03.
		responder(AlertDialog.BUTTON_POSITIVE);

		assertEquals("Preços atualizados!", ShadowToast.getTextOfLatestToast());
		assertEquals("03", linha("SELECT prazo FROM RascunhoPedido")[0]);
		assertArrayEquals(new String[] { "17.01", "17.01" }, linha("SELECT preco, precoTabela FROM RascunhoPedidoItens"));
		assertEquals("R$ 51,03", texto(tela, R.id.tvTotal_itenspedido));

		// Back to the term without discount, cancelled: prices and term stay.
		prazos.setSelection(0);
		ShadowLooper.idleMainLooper();
		// Refusing the change puts the spinner back on position 2. The second idle lets that
		// reselection run before the checks.
		responder(AlertDialog.BUTTON_NEGATIVE);
		ShadowLooper.idleMainLooper();
		assertEquals(2, prazos.getSelectedItemPosition());
		assertEquals("03", linha("SELECT prazo FROM RascunhoPedido")[0]);
		assertEquals("17.01", linha("SELECT preco FROM RascunhoPedidoItens")[0]);
	}
}
