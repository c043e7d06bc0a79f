package raldetec.argos.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import raldetec.argos.R;
import raldetec.argos.view.NumberPicker;

public class ManterItemTest extends BasePedido {

	/** The user turns the picker from its value to the new one. */
	private void girar(NumberPicker np, int valor) {
		int antigo = np.getCurrent();
		np.setCurrent(valor);
		shadowOf(np).getOnValueChangeListener().onValueChange(np, antigo, valor);
	}

	private Dialog dialogoQuantidade(ManterItem item) {
		clicar(item, R.id.bQuantidade_manteritem);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	@Test
	public void quantidadePeloSeletorNoMultiplo() {
		sql("Argos.db3", "UPDATE ProdutoListaTabela SET multiploObrigatorio = ? WHERE produto = ?", 6, "1002");
		novoPedido();
		ManterItem item = abrirProduto("Laticínios", "1002");
		assertEquals("* Múltiplo obrigatório: 6.00", texto(item, R.id.tvQtdMultipla_manteritem));

		Dialog d = dialogoQuantidade(item);
		NumberPicker np = d.findViewById(R.id.npQuantidade_digitarnumero);
		assertEquals(0, np.getCurrent());
		girar(np, 1);
		assertEquals(6, np.getCurrent());
		girar(np, 13);
		assertEquals(12, np.getCurrent());
		d.findViewById(R.id.bConfirmar_digitarnumero).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(d.isShowing());
		assertEquals("Quant.: 12", texto(item, R.id.bQuantidade_manteritem));
		assertEquals("117,60", texto(item, R.id.tvTotal_manteritem));
		// The picker opens again on the chosen quantity.
		assertEquals(12, ((NumberPicker) dialogoQuantidade(item).findViewById(R.id.npQuantidade_digitarnumero)).getCurrent());
		vender(item);
		assertArrayEquals(new String[] { "1002", "12" }, linha("SELECT produto, quantidade FROM RascunhoPedidoItens"));
	}

	@Test
	public void quantidadeFracionadaPelosDoisSeletores() {
		parametro("Pedido.PermitirQuantidadeFracionada", "B", "S");
		novoPedido();
		ManterItem item = abrirProduto("Moinho", "2001");

		Dialog d = dialogoQuantidade(item);
		NumberPicker inteiro = d.findViewById(R.id.npQuantidade_digitarnumerodecimal);
		NumberPicker centesimos = d.findViewById(R.id.npQuantidadeDecimal_digitarnumerodecimal);
		girar(inteiro, 2);
		girar(centesimos, 5);
		d.findViewById(R.id.bConfirmar_digitarnumerodecimal).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("Quant.: 2,05", texto(item, R.id.bQuantidade_manteritem));
		assertEquals("11,07", texto(item, R.id.tvTotal_manteritem));
		vender(item);
		assertArrayEquals(new String[] { "2001", "2.05" }, linha("SELECT produto, quantidade FROM RascunhoPedidoItens"));
	}
}
