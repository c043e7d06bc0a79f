/*
 * Opens the price table from the home screen and checks the product search: suppliers, search by
 * name or code, product details, supplier favourites, campaigns, a client's purchase history, and
 * the older table reached by a long tap. abrirTabela installs the company data, builds the home
 * screen and follows its button to a real ConsultaProdutoActivity. Tests read rows by calling the
 * adapters' getView. They follow clicks by taking the next started intent and building the target
 * activity themselves. The home screen is kept in inicial for tests that start other screens from
 * it.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import mob10.android.framework.bd.Repositorio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import raldetec.argos.BaseTeste;
import raldetec.argos.R;
import raldetec.argos.bd.RepositorioProduto;
import raldetec.argos.bd.RepositorioSincronizacao;

public class ProdutoTest extends BaseTeste {

	/**
	 * Set by abrirTabela and read afterwards as the context for new intents and for the long tap,
	 * so abrirTabela must run first.
	 */
	private TelaInicial inicial;

	/** Installs the company with the given company-data statements and opens the price table through the home screen's button. */
	private ConsultaProdutoActivity abrirTabela(String... sqlEmpresa) throws Exception {
		instalarEmpresa(sqlEmpresa);
		// The supplier fragment keeps its last list in a static field, as a process would between two visits.
		ConsultaProdutoFragmentFornecedor.lvSelecionada = null;
		// Drains every intent the home screen started during setup, so that the next one read
		// belongs to the price-table button.
		inicial = Robolectric.buildActivity(TelaInicial.class).setup().get();
		while (shadowOf(inicial).getNextStartedActivity() != null) {
		}
		inicial.findViewById(R.id.bTabelaPrecos_telainicial).performClick();
		Intent intent = shadowOf(inicial).getNextStartedActivity();
		return Robolectric.buildActivity(ConsultaProdutoActivity.class, intent).setup().get();
	}

	/** The texts of the given view in each row of the list, joined by ";". */
	private static String linhas(ListView lv, int id) {
		StringBuilder s = new StringBuilder();
		// A list with no adapter yields an empty string. Each row is built fresh with a null
		// convertView.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			s.append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText()).append(';');
		}
		return s.toString();
	}

	private static void clicar(ListView lv, int posicao) {
		// Passes the row's position as both the position and the id of the click.
		lv.performItemClick(lv.getAdapter().getView(posicao, null, lv), posicao, posicao);
	}

	/** Searches the product by name from the price table and opens its details screen. */
	private ProdutoActivity abrirProduto(ConsultaProdutoActivity tela, String busca) {
		((EditText) tela.findViewById(R.id.etFiltroNome_consultaproduto)).setText(busca);
		clicar((ListView) tela.findViewById(R.id.lvProdutosPorNome_consultaproduto), 0);
		Intent intent = shadowOf(tela).getNextStartedActivity();
		assertEquals(ProdutoActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ProdutoActivity.class, intent).setup().get();
	}

	@Test
	public void navegarPorFornecedorEBuscarPorNome() throws Exception {
		// A seventh price table has no price column; its slot stays hidden.
		ConsultaProdutoActivity tela = abrirTabela("INSERT INTO TabelaPreco (codigo, descricao) VALUES (7, 'Tabela 7')");
		ListView fornecedores = tela.findViewById(R.id.lvFornecedores_consultaproduto);
		ListView porFornecedor = tela.findViewById(R.id.lvProdutosPorFornecedor_consultaproduto);
		ListView porNome = tela.findViewById(R.id.lvProdutosPorNome_consultaproduto);

		// The number in parentheses is each supplier's product count, as the two rows of
		// Laticínios Serra show.
		assertEquals("Laticínios Serra (2);Moinho Paulista (1);", linhas(fornecedores, R.id.tvNomeFornecedor_linhafornecedorproduto));
		clicar(fornecedores, 0);
		assertEquals(View.VISIBLE, porFornecedor.getVisibility());
		assertEquals("1002 - Manteiga 200 g [#80];1001 - Queijo prato 500 g [#120];", linhas(porFornecedor, R.id.tvDescricaoProduto_linhaproduto));
		// Back from a supplier's products returns to the supplier list without finishing the
		// screen.
		tela.onBackPressed();
		assertEquals(View.VISIBLE, fornecedores.getVisibility());
		assertTrue(!tela.isFinishing());

		((EditText) tela.findViewById(R.id.etFiltroNome_consultaproduto)).setText("trigo");
		// The bracketed number matches the stock shown on the details screen, 120 for product
		// 1001.
		assertEquals("2001 - Farinha de trigo 1 kg [#300];", linhas(porNome, R.id.tvDescricaoProduto_linhaproduto));
		((EditText) tela.findViewById(R.id.etFiltroNome_consultaproduto)).setText("100");
		assertEquals("1002 - Manteiga 200 g [#80];1001 - Queijo prato 500 g [#120];", linhas(porNome, R.id.tvDescricaoProduto_linhaproduto));
		// The second row, 1001, opens the details screen.
		clicar(porNome, 1);
		Intent intent = shadowOf(tela).getNextStartedActivity();
		assertEquals(ProdutoActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void detalhesDoProdutoComPrecosDescontosEPeso() throws Exception {
		ProdutoActivity produto = abrirProduto(abrirTabela(), "queijo");

		View v = produto.getWindow().getDecorView();
		assertEquals("1001 - Queijo prato 500 g", texto(v, R.id.tvProduto_produto));
		assertEquals("(Laticínios Serra) 120 Unidade", texto(v, R.id.tvFornecedor_produto) + " " + texto(v, R.id.tvEstoque_produto) + " " + texto(v, R.id.tvUnidade_produto));
		// The 500 g weight is shown in kilograms with two decimals.
		assertEquals("0,50kg", texto(v, R.id.tvPeso_produto));
		assertEquals("R$ 18,90 R$ 17,50", texto(v, R.id.tvPreco1_produto) + " " + texto(v, R.id.tvPreco2_produto));
		// Only two prices are shown. The third price slot is INVISIBLE, so it still takes its
		// space.
		assertEquals(View.INVISIBLE, produto.findViewById(R.id.rlValores3_produto).getVisibility());
		// Discounts are shown as plain decimals with a dot, unlike the prices.
		assertEquals("5.0% 10.0%", texto(v, R.id.tvDescontoMaxVendedor_produto) + " " + texto(v, R.id.tvDescontoMaxEmpresa_produto));
		// The automatic-discount row is not in this layout at all.
		assertEquals(null, produto.findViewById(R.id.trDescontoAutomatico_produto));
	}

	@Test
	public void estrelaDoFornecedorCicla() throws Exception {
		ConsultaProdutoActivity tela = abrirTabela();
		ListView fornecedores = tela.findViewById(R.id.lvFornecedores_consultaproduto);
		// Row 1 is Moinho Paulista, whose favourite value is then read back through code F2.
		View linha = fornecedores.getAdapter().getView(1, null, fornecedores);

		StringBuilder gravados = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			linha.findViewById(R.id.ibFavorito_linhafornecedorproduto).performClick();
			android.database.Cursor c = Repositorio.getDataBase("Argos.db3").rawQuery("SELECT favorito FROM Fornecedor WHERE codigo = 'F2'", null);
			c.moveToFirst();
			// Records the favourite value stored after each of the four clicks.
			gravados.append(c.getString(0));
			c.close();
			if (i == 0) {
				// Toggling the stock button twice rebuilds the list. With the favourite now set,
				// Moinho Paulista comes first.
				tela.findViewById(R.id.tbEstoqueFornecedor_consultaproduto).performClick();
				tela.findViewById(R.id.tbEstoqueFornecedor_consultaproduto).performClick();
				assertEquals("Moinho Paulista (1);Laticínios Serra (2);", linhas(fornecedores, R.id.tvNomeFornecedor_linhafornecedorproduto));
			}
		}
		// The value steps 1, 2, 3 and then back to 0.
		assertEquals("1230", gravados.toString());
	}

	@Test
	public void campanhasVigentesComPrazo() throws Exception {
		ConsultaProdutoActivity tela = abrirTabela();
		ViewPager paginas = tela.findViewById(R.id.view_pager_consultaproduto);
		paginas.setCurrentItem(1);
		// Lets the campaigns page be built before its list is read.
		ShadowLooper.idleMainLooper();

		ListView campanhas = tela.findViewById(R.id.lvCampanhas_consultaproduto);
		assertEquals("10 - Laticínios em dobro;", linhas(campanhas, R.id.tvDescricao_linhacampanha));
		assertEquals("2 itens;", linhas(campanhas, R.id.tvQuantidade_linhacampanha));
		// The campaign's end date is five days ahead, as the period text shows.
		assertTrue(linhas(campanhas, R.id.tvPeriodo_linhacampanha).endsWith(" (restam 5 dias);"));
		clicar(campanhas, 0);
		ShadowLooper.idleMainLooper();
		// With no draft order, a tap on the campaign opens no dialog.
		assertNull(tela.getSupportFragmentManager().findFragmentByTag("campanha"));
		// After a draft is created for C001, the same tap opens the campaign item dialog.
		ConsultaPedidoTest.criarRascunho("01010001", "C001", "NF", "0");
		clicar(campanhas, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(tela.getSupportFragmentManager().findFragmentByTag("campanha") instanceof ConsultaProdutoFragmentCampanhaItem);
	}

	@Test
	public void historicoDeComprasDoClienteNoPedido() throws Exception {
		abrirTabela();
		ConsultaPedidoTest.criarPedido("01010001", "C001", "NF", "47.60", "1001:2:18.90", "1002:1:9.80");
		ConsultaPedidoTest.criarPedido("01010002", "C002", "NF", "10.80", "2001:2:5.40");
		// Both orders go to history, C001's with 1001 ×2 and 1002 ×1 and C002's with 2001 ×2. A
		// new draft for C001 follows.
		RepositorioSincronizacao.instance().moverPedidosEnviadosHistorico();
		ConsultaPedidoTest.criarRascunho("01010003", "C001", "NF", "0");
		// What Pedido does when it opens the draft of this client.
		RepositorioProduto.instance().criarTabelaHistoricoProdutos("C001");
		// Opened as from the order screen for C001, so the history page lists that client's
		// purchases.
		Intent intent = new Intent(inicial, ConsultaProdutoActivity.class).putExtra("CHAMADO_PELA_TELA_PEDIDO", 1).putExtra("CODIGO_CLIENTE", "C001");
		ConsultaProdutoActivity tela = Robolectric.buildActivity(ConsultaProdutoActivity.class, intent).setup().get();
		((ViewPager) tela.findViewById(R.id.view_pager_consultaproduto)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();

		ListView historico = tela.findViewById(R.id.lvHistoricoProdutos_consultaproduto);
		assertEquals("Manteiga 200 g;Queijo prato 500 g;", linhas(historico, R.id.tvProduto_linhaprodutohistorico));
		// Only C001's products appear, ordered by name: Manteiga with 1 and Queijo with 2. C002's
		// flour is left out.
		assertEquals("1;2;", linhas(historico, R.id.tvTotal_linhaprodutohistorico));
	}

	@Test
	@Config(shadows = { AbasReais.Atividade.class, AbasReais.Host.class, AbasReais.Aba.class })
	public void tabelaAntigaPeloToqueLongo() throws Exception {
		abrirTabela();
		inicial.findViewById(R.id.bTabelaPrecos_telainicial).performLongClick();
		Intent intent = shadowOf(inicial).getNextStartedActivity();
		assertEquals(TabelaPrecos.class.getName(), intent.getComponent().getClassName());
		TabelaPrecos tabela = Robolectric.buildActivity(TabelaPrecos.class, intent).setup().get();

		ListView fornecedores = tabela.findViewById(R.id.lvFornecedores_tabelaprecos);
		assertEquals("Laticínios Serra (2);Moinho Paulista (1);", linhas(fornecedores, R.id.tvNomeFornecedor_linhafornecedorproduto));
		// Row 1, Moinho Paulista, has a single product, 2001, which opens DetalhesProduto.
		clicar(fornecedores, 1);
		clicar((ListView) tabela.findViewById(R.id.lvProdutosPorFornecedor_tabelaprecos), 0);
		intent = shadowOf((android.app.Activity) tabela).getNextStartedActivity();
		assertEquals(DetalhesProduto.class.getName(), intent.getComponent().getClassName());
		DetalhesProduto detalhes = Robolectric.buildActivity(DetalhesProduto.class, intent).setup().get();
		assertEquals("2001 - Farinha de trigo 1 kg", texto(detalhes.getWindow().getDecorView(), R.id.tvProduto_detalhesproduto));
	}
}
