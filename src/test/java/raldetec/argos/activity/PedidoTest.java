package raldetec.argos.activity;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import raldetec.argos.R;

public class PedidoTest extends BasePedido {

	@Test
	public void pedidoDoClienteAoEncerramento() {
		Pedido tela = novoPedido();

		String[] rascunho = linha("SELECT numero, cliente, vendedor, UUID, prazo FROM RascunhoPedido");
		assertEquals("01010001", rascunho[0]);
		assertEquals("C001", rascunho[1]);
		assertEquals("0101", rascunho[2]);
		assertTrue(rascunho[3], rascunho[3].startsWith("01010001-"));
		assertEquals("02", rascunho[4]);

		ManterItem item = abrirProduto("Laticínios", "1001");
		assertEquals("1001 - Queijo prato 500 g - Unidade", texto(item, R.id.tvItem_manteritem));
		assertFalse(item.findViewById(R.id.bVender_manteritem).isEnabled());
		mais(item, 3);
		assertEquals("56,70", texto(item, R.id.tvTotal_manteritem));
		vender(item);

		assertEquals("R$ 56,70", texto(tela, R.id.tvTotal_itenspedido));
		assertEquals("1", texto(tela, R.id.tvTotalItens_itenspedido));
		clicar(tela, R.id.bEncerrar_pedido);
		assertEquals("Deseja realmente Encerrar este Pedido?", responder(AlertDialog.BUTTON_POSITIVE));

		assertEquals("Pedido 01010001 cadastrado com sucesso", ShadowToast.getTextOfLatestToast());
		assertTrue(tela.isFinishing());
		assertArrayEquals(new String[] { "C001", "02", "56.7", "1" }, linha("SELECT cliente, prazo, valorTotal, agendado FROM Pedido WHERE numero = ?", "01010001"));
		assertArrayEquals(new String[] { "1001", "3", "18.9", "18.9", "0" }, linha("SELECT produto, quantidade, preco, precoTabela, desconto FROM PedidoItens WHERE pedido = ?", "01010001"));
		assertEquals(0, contar("RascunhoPedido"));
		assertEquals(0, contar("RascunhoPedidoItens"));
	}
}
