/*
 * Drives the item screen opened from a new order. It covers the quantity dialogs with whole and
 * fractional pickers, the discount dialog, the unit-price buttons and their limits, and the
 * per-order cost reading. girar sets a picker and then fires its change listener by hand with the
 * old and new values, as a user turn would. dialogoQuantidade opens the quantity dialog and
 * returns it. Results are checked both on the screen and in RascunhoPedidoItens after vender.
 */
package raldetec.argos.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioPrecoCusto;
import raldetec.argos.entity.ItemPedido;
import raldetec.argos.view.NumberPicker;

public class ManterItemTest extends BasePedido {

	/** The user turns the picker from its value to the new one. */
	private void girar(NumberPicker np, int valor) {
		// The old value is read first because the listener receives both the old and the new
		// value.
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
		// Turning from 0 to 1 lands on 6, the first multiple, and 13 lands back on 12; in both
		// cases the picker keeps to multiples of 6.
		girar(np, 1);
		assertEquals(6, np.getCurrent());
		girar(np, 13);
		assertEquals(12, np.getCurrent());
		d.findViewById(R.id.bConfirmar_digitarnumero).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(d.isShowing());
		assertEquals("Quant.: 12", texto(item, R.id.bQuantidade_manteritem));
		// Twelve units at 9,80: 12 × 9,80 = 117,60.
		assertEquals("117,60", texto(item, R.id.tvTotal_manteritem));
		// The picker opens again on the chosen quantity.
		assertEquals(12, ((NumberPicker) dialogoQuantidade(item).findViewById(R.id.npQuantidade_digitarnumero)).getCurrent());
		vender(item);
		assertArrayEquals(new String[] { "1002", "12" }, linha("SELECT produto, quantidade FROM RascunhoPedidoItens"));
	}

	@Test
	public void quantidadeFracionadaPelosDoisSeletores() {
		// Allowing fractional quantities gives the dialog two pickers, one for the whole part and
		// one for hundredths.
		parametro("Pedido.PermitirQuantidadeFracionada", "B", "S");
		novoPedido();
		ManterItem item = abrirProduto("Moinho", "2001");

		Dialog d = dialogoQuantidade(item);
		NumberPicker inteiro = d.findViewById(R.id.npQuantidade_digitarnumerodecimal);
		NumberPicker centesimos = d.findViewById(R.id.npQuantidadeDecimal_digitarnumerodecimal);
		girar(inteiro, 2);
		// 2 whole and 5 hundredths give 2,05, and 11,07 / 2,05 = 5,40 per unit.
		girar(centesimos, 5);
		d.findViewById(R.id.bConfirmar_digitarnumerodecimal).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("Quant.: 2,05", texto(item, R.id.bQuantidade_manteritem));
		assertEquals("11,07", texto(item, R.id.tvTotal_manteritem));
		vender(item);
		assertArrayEquals(new String[] { "2001", "2.05" }, linha("SELECT produto, quantidade FROM RascunhoPedidoItens"));
	}

	@Test
	public void pontuacaoDoPedidoContaCadaLinha() {
		novoPedido();
		// Cost 8 for both products plus two draft lines priced at 10 puts each line (10 − 8) / 8 =
		// 25% over cost.
		sql("Argos.db3", "INSERT INTO MarkupCusto (produto, custo) VALUES (?, 8), (?, 8)", "1001", "1002");
		String numero = linha("SELECT numero FROM RascunhoPedido")[0];
		sql("ArgosPedidos.db3", "INSERT INTO RascunhoPedidoItens (pedido, produto, apresentacao, quantidade, preco) VALUES (?, ?, 'UN', 1, 10), (?, ?, 'UN', 1, 10)",
				numero, "1001", numero, "1002");
		// Two lines at 25% over cost, as the item screen reads them for the order's score.
		ItemPedido pedido = RepositorioPrecoCusto.instance().precoCustoPedido("2001");
		// quantidade counts the two lines as 2.00, and desconto reads 50.00, twice the 25% of each
		// line.
		assertEquals("2.00 50.00", pedido.quantidade + " " + pedido.desconto);
	}

	/** In the stand-in's data client C001 may give up to 5% on product 1001 (company 10%); the term 02 adds 5% more. */
	private ManterItem queijoComLimites(int quantidade) {
		novoPedido();
		ManterItem item = abrirProduto("Laticínios", "1001");
		// Each press of the plus button adds one unit.
		for (int i = 0; i < quantidade; i++) clicar(item, R.id.bMaisQuantidade_manteritem);
		return item;
	}

	@Test
	public void descontoDoItemDentroEAcimaDoLimite() {
		ManterItem item = queijoComLimites(3);
		clicar(item, R.id.bDesconto_manteritem);
		Dialog d = ShadowDialog.getLatestDialog();
		// Two presses on the scale button give a step of one point, so three presses on plus give
		// 3,00%. That makes 56,70 × 0,97 = 54,999, shown as 55,00.
		d.findViewById(R.id.bEscalaDesconto_desconto).performClick();
		d.findViewById(R.id.bEscalaDesconto_desconto).performClick();
		for (int i = 0; i < 3; i++) d.findViewById(R.id.bMaisDesconto_desconto).performClick();
		assertEquals("3,00%", ((TextView) d.findViewById(R.id.tvDescontoPercentual_desconto)).getText().toString());
		assertEquals("55,00", ((TextView) d.findViewById(R.id.tvValorComDesconto_desconto)).getText().toString());
		for (int i = 0; i < 8; i++) d.findViewById(R.id.bMaisDesconto_desconto).performClick();
		// Held at the company maximum.
		assertEquals("10,00%", ((TextView) d.findViewById(R.id.tvDescontoPercentual_desconto)).getText().toString());
		d.findViewById(R.id.bAplicar_desconto).performClick();
		// 10% off 56,70 gives 51,03. The line keeps price 18.9 and records the cut in desconto,
		// not descontoAdicional.
		assertEquals("DESC.: 10,00%", texto(item, R.id.bDesconto_manteritem));
		assertEquals("51,03", texto(item, R.id.tvTotal_manteritem));
		vender(item);
		assertArrayEquals(new String[] { "18.9", "10", null }, linha("SELECT preco, desconto, descontoAdicional FROM RascunhoPedidoItens"));
		assertEquals("R$ 51,03", texto(pedido.get(), R.id.tvTotal_itenspedido));
	}

	@Test
	public void precoUnitarioDentroEAcimaDoLimite() {
		ManterItem item = queijoComLimites(1);
		// Two presses on the price scale give a step of 1,00, so one minus press gives 18,90 −
		// 1,00 = 17,90.
		clicar(item, R.id.bEscalaPreco_manteritem);
		clicar(item, R.id.bEscalaPreco_manteritem);
		assertEquals("1,00", texto(item, R.id.bEscalaPreco_manteritem));
		clicar(item, R.id.bMenosPreco_manteritem);
		assertEquals("17,90", texto(item, R.id.tvPreco_manteritem));
		// Three reais below the table is 15.87% off, over the 10% the seller and the term allow.
		clicar(item, R.id.bMenosPreco_manteritem);
		clicar(item, R.id.bMenosPreco_manteritem);
		assertEquals("17,01", texto(item, R.id.tvPreco_manteritem));
		vender(item);
		// The lowered price is stored in preco with the table price kept. Its 10% goes in
		// descontoAdicional, while desconto stays 0.
		assertArrayEquals(new String[] { "17.01", "18.9", "0", "10" }, linha("SELECT preco, precoTabela, desconto, descontoAdicional FROM RascunhoPedidoItens"));
	}
}
