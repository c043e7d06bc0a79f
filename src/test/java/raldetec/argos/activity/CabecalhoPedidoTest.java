/*
 * Fills in a new order's header across the client, order and observation tabs of the Pedido
 * screen, then checks that closing the order writes every chosen value to the Pedido table. It
 * relies on the BasePedido helpers parametro, novoPedido, clicar, encerrar and linha. parametro
 * enables the logistics observation field, and it is called before novoPedido opens the screen.
 */
package raldetec.argos.activity;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import raldetec.argos.R;

public class CabecalhoPedidoTest extends BasePedido {

	/**
	 * Selects a spinner position, then drains the main looper so the selection event that Spinner
	 * posts has run before the next assertion.
	 */
	private void escolher(Pedido tela, int spinner, int posicao) {
		((Spinner) tela.findViewById(spinner)).setSelection(posicao);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void cabecalhoGravadoAoEncerrar() {
		parametro("Pedido.ApresentarObservacaoLogistica", "B", "S");
		Pedido tela = novoPedido();

		// Client tab -> order tab: type "Não venda" shows the justification.
		clicar(tela, R.id.ibProxima_abacliente_pedido);
		assertEquals(1, tela.getTabHost().getCurrentTab());
		assertEquals(View.INVISIBLE, tela.findViewById(R.id.sJustificativa_pedido).getVisibility());
		// Position 1 of the order type is the one that makes the justification spinner visible.
		escolher(tela, R.id.sTipoPedido_pedido, 1);
		assertEquals(View.VISIBLE, tela.findViewById(R.id.sJustificativa_pedido).getVisibility());
		escolher(tela, R.id.sJustificativa_pedido, 2);
		escolher(tela, R.id.sPrazo_pedido, 0);
		escolher(tela, R.id.sFormaPagamento_pedido, 1);
		Spinner entrega = tela.findViewById(R.id.sTipoEntrega_pedido);
		assertEquals(View.VISIBLE, entrega.getVisibility());
		// On this screen the delivery type spinner is visible and offers exactly two entries.
		assertEquals(2, entrega.getCount());
		escolher(tela, R.id.sTipoEntrega_pedido, 1);

		// Order tab -> observation tab.
		clicar(tela, R.id.ibProxima_abapedido_pedido);
		assertEquals(2, tela.getTabHost().getCurrentTab());
		((EditText) tela.findViewById(R.id.etObservacao_pedido)).setText("Voltar na sexta");
		assertEquals(View.VISIBLE, tela.findViewById(R.id.etObservacaoLogistica_pedido).getVisibility());
		((EditText) tela.findViewById(R.id.etObservacaoLogistica_pedido)).setText("Doca 3");

		// The toast and the stored row below show that the order was saved as number 01010001 once
		// closing completes.
		assertEquals("Deseja realmente Encerrar este Pedido?", encerrar());
		assertEquals("Pedido 01010001 cadastrado com sucesso", ShadowToast.getTextOfLatestToast());
		// Each chosen spinner position comes back as its code: order type 1 as NV, justification 2
		// as 02, term 0 as 01, payment 1 as DI and delivery 1 as R, followed by the two typed
		// observations.
		assertArrayEquals(new String[] { "C001", "NV", "02", "01", "DI", "R", "Voltar na sexta", "Doca 3" },
				linha("SELECT cliente, tipoPedido, justificativa, prazo, formaPagamento, tipoEntrega, observacao, observacaoLogistica FROM Pedido WHERE numero = ?", "01010001"));
	}
}
