/*
 * Covers the charge screens: the Minha Cobrança list, with per-row and screen totals and a filter
 * spinner, and the details of one charge with its link to the client. Both tests start from
 * minhaCobranca, so the same pending receipt is present in each. The list is reached through the
 * home screen, and the details through clicar and seguir.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.annotation.Config;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioCobranca;

@Config(shadows = { AbasReais.Atividade.class, AbasReais.Host.class, AbasReais.Aba.class })
public class CobrancaTest extends TelasTeste {

	/** Adds a receipt of C001's overdue charge not yet sent (C002's is due in 5 days), then opens Minha Cobrança. */
	private MinhaCobranca minhaCobranca() throws Exception {
		abrirInicio();
		RepositorioCobranca.instance().inserirRecebimento("R1", "100", "2", "T-5001", "2025/01/10", "Dinheiro", null, null);
		return botao(R.id.bMinhaCobranca_telainicial, MinhaCobranca.class);
	}

	@Test
	public void listaCobrancasComTotaisERecebimentoEFiltra() throws Exception {
		MinhaCobranca tela = minhaCobranca();
		ListView lista = tela.findViewById(R.id.lvCobrancas_minhacobranca);
		Spinner filtro = tela.findViewById(R.id.sFiltro_minhacobranca);

		// Row 0 is the overdue Bom Preço charge, whose pending receipt is shown both as an amount
		// and as a count. Row 1 has no receipt, so its received value is hidden.
		assertEquals(2, lista.getCount());
		assertEquals("Bom Preço", texto(lista, 0, R.id.tvCliente_linhacobranca));
		assertEquals("R$ 350,00", texto(lista, 0, R.id.tvValorSemJuros_linhacobranca));
		assertEquals("R$ 102,00", texto(lista, 0, R.id.tvValorRecebido_linhacobranca));
		assertEquals("1", texto(lista, 0, R.id.tvRecebimentoPendente_linhacobranca));
		assertEquals(View.INVISIBLE, linha(lista, 1).findViewById(R.id.tvValorRecebido_linhacobranca).getVisibility());
		// The screen totals add up every listed charge: 350,00 plus the other charge's 100,00
		// gives 450,00, and only the first of them counts as overdue.
		assertEquals("R$ 450,00", texto(tela, R.id.tvValorTotal_minhacobranca));
		assertEquals("R$ 350,00", texto(tela, R.id.tvValorVencido_minhacobranca));

		// Selecting a filter posts its event, so the main looper is idled before checking.
		// Position 1 keeps only the charge not yet due and drops the overdue total to 0,00, while
		// position 2 keeps only the overdue charge.
		filtro.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lista.getCount());
		assertEquals("Pão Quente", texto(lista, 0, R.id.tvCliente_linhacobranca));
		assertEquals("R$ 100,00", texto(tela, R.id.tvValorTotal_minhacobranca));
		assertEquals("R$ 0,00", texto(tela, R.id.tvValorVencido_minhacobranca));
		filtro.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lista.getCount());
		assertEquals("Bom Preço", texto(lista, 0, R.id.tvCliente_linhacobranca));
		assertEquals("R$ 350,00", texto(tela, R.id.tvValorTotal_minhacobranca));
	}

	@Test
	public void detalhesDaCobrancaEBotaoCliente() throws Exception {
		MinhaCobranca lista = minhaCobranca();
		clicar((ListView) lista.findViewById(R.id.lvCobrancas_minhacobranca), 0);
		DetalhesCobranca tela = seguir(lista, DetalhesCobranca.class);

		// Amount fields end with a space and the interest label starts with one, so the compared
		// strings include those spaces.
		assertEquals("C001 - Bom Preço", texto(tela, R.id.tvCliente_detalhescobranca));
		assertEquals("Vendedor: 0101", texto(tela, R.id.tvVendedor_detalhescobranca));
		assertEquals("T-5001 ", texto(tela, R.id.tvTitulo_detalhescobranca));
		assertEquals("01010001 ", texto(tela, R.id.tvPedido_detalhescobranca));
		assertEquals("R$ 350,00 ", texto(tela, R.id.tvValorBruto_detalhescobranca));
		assertEquals(" Juros (2,50%)", texto(tela, R.id.tvLabelJuros_detalhescobranca));
		assertEquals("R$ 2,92 ", texto(tela, R.id.tvJuros_detalhescobranca));
		assertEquals("10 dias ", texto(tela, R.id.tvAtraso_detalhescobranca));
		assertEquals("R$ 359,92 ", texto(tela, R.id.tvSaldo_detalhescobranca));
		assertEquals("R$ 102,00 ", texto(tela, R.id.tvRecebimentoPendente_detalhescobranca));
		// The paid-value and receipt rows are absent from this charge's view tree, so both lookups
		// return null.
		assertNull(tela.findViewById(R.id.trValorPago_detalhescobranca));
		assertNull(tela.findViewById(R.id.trRecebimento_detalhescobranca));

		// The client button leads to that client's details, where the charges button is hidden.
		tela.findViewById(R.id.bCliente_detalhescobranca).performClick();
		DetalhesCliente cliente = seguir(tela, DetalhesCliente.class);
		assertEquals("C001 - Mercado Bom Preço Ltda", texto(cliente, R.id.tvCliente_detalhescliente));
		assertEquals(View.INVISIBLE, cliente.findViewById(R.id.bCobrancas_detalhescliente).getVisibility());
	}
}
