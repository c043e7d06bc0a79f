/*
 * Tests the order search screen in two halves. The first covers orders still waiting to be sent,
 * with their footer totals and the per-row actions: hold, view, delete, edit, repeat, e-mail and
 * WhatsApp. The second covers orders already sent, listed from history with their returns and
 * filters. Every test goes through abrirInicial and creates its orders in the repositories before
 * abrirConsulta opens the search. Rows are read and clicked through views built fresh from the
 * list adapter, and results are checked in the list, the footer, dialogs, the next started intent
 * and the ArgosPedidos.db3 tables.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Date;

import mob10.android.framework.bd.Repositorio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import raldetec.argos.BaseTeste;
import raldetec.argos.R;
import raldetec.argos.bd.RepositorioOperacoesPedido;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.bd.RepositorioRascunhoPedidoItens;
import raldetec.argos.bd.RepositorioSincronizacao;
import raldetec.argos.bd.RepositorioSincronizacaoObrigatoria;
import raldetec.argos.entity.RascunhoPedido;
import raldetec.argos.entity.RascunhoPedidoItem;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;
import raldetec.argos.util.Constantes;

/** Order search (Pesquisar Pedido): the unsent and the returned orders and what each row offers. */
@Config(shadows = { AbasReais.Atividade.class, AbasReais.Host.class, AbasReais.Aba.class })
public class ConsultaPedidoTest extends BaseTeste {

	// Keeps the home screen controller across helpers, so abrirConsulta can press its button and
	// the mandatory-sync test can pause and resume it.
	private ActivityController<TelaInicial> inicial;

	/** Saves an order the way Pedido does: a draft with its items, then salvarRascunhoParaPedido. */
	static void criarPedido(String numero, String cliente, String tipo, String valor, String... itens) {
		criarRascunho(numero, cliente, tipo, valor, itens);
		RepositorioOperacoesPedido.instance().salvarRascunhoParaPedido();
	}

	/** Items are "produto:quantidade:preco[:precoTabela]". */
	static void criarRascunho(String numero, String cliente, String tipo, String valor, String... itens) {
		// Every order built here shares seller 0101, term 02, payment BO and price table 1; only
		// the number, client, type and total vary.
		RascunhoPedido p = new RascunhoPedido();
		p.setNumero(numero);
		p.setDataInicio(new Date());
		p.setDataFim(new Date());
		p.setCodigoCliente(cliente);
		p.setCodigoVendedor("0101");
		p.setCodigoTipoPedido(tipo);
		p.setCodigoPrazo("02");
		p.setCodigoFormaPagamento("BO");
		p.setCodigoTabelaPreco("1");
		p.setValorTotal(new BigDecimal(valor));
		RepositorioRascunhoPedido.instance().criarRascunhoPedido(p);
		for (String item : itens) {
			// Splits each item on colons: 1001:2:20.00:18.90 gives product 1001, quantity 2, price
			// 20.00 and table price 18.90. Without a fourth part, the table price equals the
			// price.
			String[] v = item.split(":");
			RascunhoPedidoItem i = new RascunhoPedidoItem();
			i.setNumeroPedido(numero);
			i.setCodigoProduto(v[0]);
			i.setApresentacao("UN");
			i.setQuantidade(new BigDecimal(v[1]));
			i.setPreco(new BigDecimal(v[2]));
			i.setPrecoTabela(new BigDecimal(v.length > 3 ? v[3] : v[2]));
			i.setTabelaPreco(1);
			RepositorioRascunhoPedidoItens.instance().inserirRascunhoPedidoItem(i);
		}
	}

	/** Installs the company (plus the given company data) and opens the home screen, whose start creates the orders database. */
	private void abrirInicial(String... sqlEmpresa) throws Exception {
		instalarEmpresa(sqlEmpresa);
		inicial = Robolectric.buildActivity(TelaInicial.class).setup();
	}

	/** Opens the order search through the home screen's button. */
	private ConsultaPedidoActivity abrirConsulta() {
		// Drains every intent the home screen has already started, so the next intent read after
		// the click is the search screen's.
		while (shadowOf(inicial.get()).getNextStartedActivity() != null) {
		}
		inicial.get().findViewById(R.id.bPesquisarPedido_telainicial).performClick();
		// The intent started by the button is used to build and set up the search activity
		// directly.
		return Robolectric.buildActivity(ConsultaPedidoActivity.class, shadowOf(inicial.get()).getNextStartedActivity()).setup().get();
	}

	/** Order 01010001 of Bom Preço (Queijo sold above its table price, and Manteiga) and order 01010002 of Pão Quente, then the search. */
	private ConsultaPedidoActivity abrirComPedidos(String... sqlEmpresa) throws Exception {
		abrirInicial(sqlEmpresa);
		criarPedido("01010001", "C001", "NF", "49.80", "1001:2:20.00:18.90", "1002:1:9.80");
		criarPedido("01010002", "C002", "NF", "10.80", "2001:2:5.40");
		return abrirConsulta();
	}

	/** Clicks the given button of the given row of the unsent orders list. */
	private static void clicar(ConsultaPedidoActivity tela, int posicao, int botao) {
		// Asks the adapter for a fresh row view at that position and clicks the button inside it,
		// so the action applies to the order shown in that row.
		ListView lv = tela.findViewById(R.id.lvPedidos_consultapedidos);
		lv.getAdapter().getView(posicao, null, lv).findViewById(botao).performClick();
	}

	private static String rodape(ConsultaPedidoActivity tela) {
		// Builds the footer as 'count total / held count held total', for example 2 60,60 / 0 0,00
		// when no order is held.
		View v = tela.getWindow().getDecorView();
		return texto(v, R.id.tvQuantidadePedidos_consultapedidos) + " " + texto(v, R.id.tvTotal_consultapedidos) + " / "
				+ texto(v, R.id.tvQuantidadePedidosSegurados_consultapedidos) + " " + texto(v, R.id.tvTotalSegurado_consultapedidos);
	}

	private static String consultar(String sql, String... args) {
		// Returns the first column of the first result row from the orders database.
		return DatabaseUtils.stringForQuery(Repositorio.getDataBase("ArgosPedidos.db3"), sql, args);
	}

	private static Intent proxima(ConsultaPedidoActivity tela, Class<?> classe) {
		// Takes the next started intent and fails unless it targets the given class.
		Intent intent = shadowOf(tela).getNextStartedActivity();
		assertEquals(classe.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String mensagem() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void responderSim() {
		// Presses Yes on the latest alert, then idles the looper so any work posted by the handler
		// has run before the assertions.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listaPedidosNaoEnviadosComRodape() throws Exception {
		ConsultaPedidoActivity tela = abrirComPedidos();

		ListView lista = tela.findViewById(R.id.lvPedidos_consultapedidos);
		assertEquals(2, lista.getAdapter().getCount());
		View l = lista.getAdapter().getView(0, null, lista);
		assertEquals("01010001 C001 - Bom Preço", texto(l, R.id.tvNumero_linhapedido) + " " + texto(l, R.id.tvCodigoCliente_linhapedido) + texto(l, R.id.tvCliente_linhapedido));
		assertEquals("2 49,80 28 dias", texto(l, R.id.tvQuantidade_linhapedido) + " " + texto(l, R.id.tvTotal_linhapedido) + " " + texto(l, R.id.tvPrazo_linhapedido));
		// Worked footer: 49,80 + 10,80 = 60,60 across the two unheld orders, with nothing on the
		// held side.
		assertEquals("2 60,60 / 0 0,00", rodape(tela));
	}

	@Test
	public void segurarELiberarPedido() throws Exception {
		ConsultaPedidoActivity tela = abrirComPedidos();

		// Holding 01010001 sets segurado to 1 and moves its 49,80 to the held side, leaving 10,80
		// unheld. A second click releases it and restores the original totals.
		clicar(tela, 0, R.id.ivSegurar_linhapedido);
		assertEquals("1", consultar("SELECT segurado FROM Pedido WHERE numero = '01010001'"));
		assertEquals("1 10,80 / 1 49,80", rodape(tela));

		clicar(tela, 0, R.id.ivSegurar_linhapedido);
		assertEquals("0", consultar("SELECT segurado FROM Pedido WHERE numero = '01010001'"));
		assertEquals("2 60,60 / 0 0,00", rodape(tela));
	}

	@Test
	public void pedidoDeVendaSemItensNaoPodeSerLiberado() throws Exception {
		abrirInicial();
		criarPedido("01010001", "C001", "NF", "0");
		criarPedido("01010002", "C002", "NV", "0");
		ConsultaPedidoActivity tela = abrirConsulta();

		// Each order is held and then released, going from row 1 to row 0 so the dialog read
		// afterwards belongs to 01010001. The itemless NF order stays held, while the NV order is
		// released.
		for (int linha = 1; linha >= 0; linha--) {
			clicar(tela, linha, R.id.ivSegurar_linhapedido);
			clicar(tela, linha, R.id.ivSegurar_linhapedido);
		}
		assertEquals("1 0", consultar("SELECT group_concat(segurado, ' ') FROM Pedido ORDER BY numero"));
		assertEquals("O pedido selecionado está sem itens e não pode ser liberado.", mensagem());
		// The footer shows one order of 0,00 on each side.
		assertEquals("1 0,00 / 1 0,00", rodape(tela));

		// After a change of seller code, the number of the order without items holds the whole
		// number of a held order with items, which is still released.
		criarPedido("01010003", "C002", "NF", "9.80", "1002:1:9.80");
		sql("ArgosPedidos.db3", "UPDATE Pedido SET numero = ? WHERE numero = ?", "101010003", "01010001");
		sql("ArgosPedidos.db3", "UPDATE Pedido SET segurado = 1 WHERE numero = ?", "01010003");
		// The search is opened again so its list shows the renumbered rows. Rows are then located
		// by their shown number rather than by position.
		tela = abrirConsulta();
		ListView lv = tela.findViewById(R.id.lvPedidos_consultapedidos);
		for (int linha = 0; linha < lv.getAdapter().getCount(); linha++)
			if (texto(lv.getAdapter().getView(linha, null, lv), R.id.tvNumero_linhapedido).equals("01010003"))
				clicar(tela, linha, R.id.ivSegurar_linhapedido);
		assertEquals("0", consultar("SELECT segurado FROM Pedido WHERE numero = '01010003'"));
	}

	@Test
	public void exibirPedidoAbreSomenteLeitura() throws Exception {
		ConsultaPedidoActivity tela = abrirComPedidos();

		clicar(tela, 0, R.id.ibExibir_linhapedido);

		Intent intent = proxima(tela, Pedido.class);
		assertEquals("01010001", RepositorioRascunhoPedido.instance().retornarNumeroPedido());
		// The Pedido screen built from that intent shows both items, hides the close button and
		// disables the observation field.
		Pedido pedido = Robolectric.buildActivity(Pedido.class, intent).setup().get();
		assertEquals(2, ((ListView) pedido.findViewById(R.id.lvItens_itenspedido)).getAdapter().getCount());
		assertEquals(View.INVISIBLE, pedido.findViewById(R.id.bEncerrar_pedido).getVisibility());
		assertFalse(pedido.findViewById(R.id.etObservacao_pedido).isEnabled());

		// Going back clears the draft number and leaves both orders in Pedido.
		pedido.findViewById(R.id.bVoltar_pedido).performClick();
		assertEquals("", RepositorioRascunhoPedido.instance().retornarNumeroPedido());
		assertEquals("2", consultar("SELECT COUNT(*) FROM Pedido"));
	}

	@Test
	public void excluirPedidoDevolveFlexAcumulado() throws Exception {
		// Flex accumulation is turned on for this test, and 01010001 sells the Queijo above its
		// table price. After the delete, the seller's flex in Argos.db3 is checked.
		ConsultaPedidoActivity tela = abrirComPedidos("INSERT INTO Parametros (CHAVE, TIPO, VALOR) VALUES ('Pedido.AcumularFlex', 'B', 'S')");

		clicar(tela, 0, R.id.ibExcluir_linhapedido);
		assertEquals("Deseja realmente Excluir este Pedido?", mensagem());
		responderSim();

		// After Yes, only 01010002 remains and the deleted order's items are gone. The screen then
		// starts a new search activity and finishes itself.
		assertEquals("01010002", consultar("SELECT group_concat(numero) FROM Pedido"));
		assertEquals("0", consultar("SELECT COUNT(*) FROM PedidoItens WHERE pedido = '01010001'"));
		assertEquals("147.8", DatabaseUtils.stringForQuery(Repositorio.getDataBase("Argos.db3"), "SELECT flex FROM Vendedor", null));
		proxima(tela, ConsultaPedidoActivity.class);
		assertTrue(tela.isFinishing());
	}

	@Test
	public void alterarPedidoComRascunhoAbertoPedeConfirmacao() throws Exception {
		ConsultaPedidoActivity tela = abrirComPedidos();
		// Leaves a second draft, 01010003, open so that editing an order has an unsaved draft to
		// discard.
		criarRascunho("01010003", "C002", "NF", "10.80", "2001:2:5.40");

		clicar(tela, 0, R.id.ibAlterar_linhapedido);
		assertEquals("Você possui um Pedido não salvo. Deseja continuar e apagá-lo?", mensagem());
		// Nothing is started until the question is answered.
		assertNull(shadowOf(tela).getNextStartedActivity());
		responderSim();

		proxima(tela, Pedido.class);
		// After confirming, the draft holds 01010001's number and its two products in edit mode.
		assertEquals(SituacaoRascunhoEnum.ALTERAR_PEDIDO, Constantes.situacaoRascunho);
		assertEquals("01010001", RepositorioRascunhoPedido.instance().retornarNumeroPedido());
		assertEquals("1001 1002", consultar("SELECT group_concat(produto, ' ') FROM RascunhoPedidoItens"));
	}

	@Test
	public void repetirPedidoCriaRascunhoNovoComPrecosAtuais() throws Exception {
		// The Queijo's table price becomes 19.5, and the Manteiga drops out of the price list.
		ConsultaPedidoActivity tela = abrirComPedidos("UPDATE ProdutoListaTabela SET precoTabela1 = 19.5 WHERE produto = '1001'",
				"DELETE FROM ProdutoListaTabela WHERE produto = '1002'");

		clicar(tela, 0, R.id.ibRepetir_linhapedido);

		// The Manteiga comes back as a quoted list of missing products. The new draft takes the
		// next number, 01010003, and keeps only the Queijo at its current price: 2 × 19.5 = 39.00.
		// The original order keeps both of its items.
		assertEquals("'1002'", proxima(tela, Pedido.class).getStringExtra("PRODUTOS_INEXISTENTES"));
		assertEquals(SituacaoRascunhoEnum.NOVO_PEDIDO, Constantes.situacaoRascunho);
		String numero = RepositorioRascunhoPedido.instance().retornarNumeroPedido();
		assertEquals("01010003", numero);
		assertEquals("1001 2.0 19.5", consultar("SELECT group_concat(produto || ' ' || quantidade || ' ' || preco) FROM RascunhoPedidoItens WHERE pedido = ?", numero));
		assertEquals("39.00", consultar("SELECT printf('%.2f', valorTotal) FROM RascunhoPedido"));
		assertEquals("2", consultar("SELECT COUNT(*) FROM PedidoItens WHERE pedido = '01010001'"));
	}

	@Test
	public void repetirComPrecoDeTabelaZeradoMostraErroESemRascunho() throws Exception {
		// A zero table price for the Manteiga makes the repeat fail: no activity starts, an error
		// is shown and no draft row is written.
		ConsultaPedidoActivity tela = abrirComPedidos("UPDATE ProdutoListaTabela SET precoTabela1 = 0 WHERE produto = '1002'");

		clicar(tela, 0, R.id.ibRepetir_linhapedido);

		assertNull(shadowOf(tela).getNextStartedActivity());
		assertEquals("Não foi possível repetir o pedido selecionado. Existem inconsistências com a tabela de preços atual.", mensagem());
		assertEquals("0", consultar("SELECT COUNT(*) FROM RascunhoPedido"));
	}

	@Test
	public void sincronizacaoObrigatoriaBloqueiaAlterarERepetirMasNaoExibir() throws Exception {
		ConsultaPedidoActivity tela = abrirComPedidos();
		// Marks synchronisation as mandatory, then pauses and resumes the home screen so that its
		// resume runs with that flag set.
		RepositorioSincronizacaoObrigatoria.instance().sincronizacaoObrigatoria();
		inicial.pause().resume();

		// Edit and repeat each show the mandatory-sync alert, start nothing and leave no draft
		// behind, whereas viewing still opens the order.
		for (int botao : new int[] { R.id.ibAlterar_linhapedido, R.id.ibRepetir_linhapedido }) {
			clicar(tela, 0, botao);
			assertEquals("Sincronização obrigatória", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			assertNull(shadowOf(tela).getNextStartedActivity());
		}
		assertEquals("0", consultar("SELECT COUNT(*) FROM RascunhoPedido"));
		clicar(tela, 0, R.id.ibExibir_linhapedido);
		proxima(tela, Pedido.class);
	}

	@Test
	public void enviarPedidoPorEmailAoCliente() throws Exception {
		// With taxes shown, the Manteiga has left the state's price list: its row and the footer
		// both carry its plain total.
		ConsultaPedidoActivity tela = abrirComPedidos("INSERT INTO Parametros (CHAVE, TIPO, VALOR) VALUES ('Pedido.CalcularST', 'B', 'S')",
				"UPDATE ProdutoListaTabela SET aliquotaST = 10, aliquotaIPI = 0 WHERE produto = '1001'", "DELETE FROM ProdutoListaTabela WHERE produto = '1002'");

		// The tax checked in the HTML is 10% ST on the Queijo's 2 × 20,00 = 40,00, which gives
		// 4,00, and the total becomes 49,80 + 4,00 = 53,80.
		clicar(tela, 0, R.id.ibEmail_linhapedido);

		// The e-mail intent goes to the client's address with the company name in its subject, and
		// attaches the order HTML through the app's content provider. The same file is then read
		// from external storage to check its content.
		Intent email = shadowOf(tela).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("compras@bompreco.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("[Demo Distribuidora] Pedido 01010001", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("raldetec.argos.provider", ((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
		String html = new String(Files.readAllBytes(new File(tela.getExternalFilesDir(null), "argos/pedido01010001.html").toPath()), "UTF-8");
		assertTrue(html, html.contains("Queijo prato 500 g") && html.contains("Manteiga 200 g") && html.contains("Mercado Bom Preço Ltda"));
		assertTrue(html, html.contains("R$ 4,00</strong></td><td align=\"right\"><strong>R$ 53,80</strong>"));
	}

	@Test
	public void compartilharPorWhatsappOuPedirInstalacao() throws Exception {
		ConsultaPedidoActivity tela = abrirComPedidos();

		// Without the WhatsApp package only a toast appears. Once the package is installed in the
		// shadow package manager, a chooser wraps an intent aimed at it, and the order HTML file
		// has been written.
		clicar(tela, 0, R.id.ibWhatsapp_linhapedido);
		assertEquals("Instale o Whatsapp", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tela).getNextStartedActivity());

		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(tela.getPackageManager()).installPackage(whatsapp);
		clicar(tela, 0, R.id.ibWhatsapp_linhapedido);
		Intent escolha = shadowOf(tela).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
		assertEquals("com.whatsapp", ((Intent) escolha.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
		assertTrue(new File(tela.getExternalFilesDir(null), "argos/pedido01010001.html").length() > 0);
	}

	/** Both orders sent by the sync; the first got a return with status Venda, a cut and an observation. */
	private ConsultaPedidoActivity abrirRetornos() throws Exception {
		// The return for 01010001 has status 02, a served value of 37.8, one cut, an ERP number
		// and an observation containing a newline made by char(10).
		abrirComPedidos("INSERT INTO RetornoPedidos (pedido, data, statusPedido, valorAtendido, observacaoRetorno, codigoCliente, dataPedido, pedidoERP, cortes) "
				+ "VALUES ('01010001', datetime('now', 'localtime'), '02', 37.8, 'Faltou manteiga' || char(10) || 'Entrega amanhã', 'C001', date('now', 'localtime'), 'ERP-77', 1)");
		// Moving the sent orders to history empties Pedido, and transferring statuses then brings
		// in the return from Argos.db3.
		RepositorioSincronizacao.instance().moverPedidosEnviadosHistorico();
		RepositorioSincronizacao.instance().transferirStatusPedidos("Argos.db3");
		return abrirConsulta();
	}

	// Joins the history rows as 'number total served ERP;' so a whole list can be compared as one
	// string. An order without a return shows Sem retorno.
	private static String historico(ConsultaPedidoActivity tela) {
		ListView lv = tela.findViewById(R.id.lvHistoricoPedidos_consultapedidos);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View l = lv.getAdapter().getView(i, null, lv);
			s.append(texto(l, R.id.tvNumero_linhapedidohistorico)).append(' ').append(texto(l, R.id.tvTotal_linhapedidohistorico)).append(' ')
					.append(texto(l, R.id.tvAtendido_linhapedidohistorico)).append(' ').append(texto(l, R.id.tvPedidoERP_linhapedidohistorico)).append(';');
		}
		return s.toString();
	}

	private static void filtrarStatus(ConsultaPedidoActivity tela, int posicao) {
		((Spinner) tela.findViewById(R.id.sFiltro_consultapedidos)).setSelection(posicao);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listaRetornosComFiltros() throws Exception {
		ConsultaPedidoActivity tela = abrirRetornos();

		assertEquals("0", consultar("SELECT COUNT(*) FROM Pedido"));
		// 01010002 is listed first. 01010001 shows its served 37,80 in red after its 49,80 total.
		assertEquals("01010002 10,80 Sem retorno ;01010001 49,80 37,80 ERP-77;", historico(tela));
		ListView lv = tela.findViewById(R.id.lvHistoricoPedidos_consultapedidos);
		assertEquals(Color.RED, ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tvAtendido_linhapedidohistorico)).getCurrentTextColor());

		((EditText) tela.findViewById(R.id.etFiltro_consultapedidos)).setText("pão");
		// Typing pão keeps only the Pão Quente order. The text is cleared before the status filter
		// is tried.
		assertEquals("01010002 10,80 Sem retorno ;", historico(tela));
		((EditText) tela.findViewById(R.id.etFiltro_consultapedidos)).setText("");
		// Status position 1 keeps the order without a return, and position 4 keeps the returned
		// one. Back at position 0, the cut toggle keeps only the order whose cortes is set.
		filtrarStatus(tela, 1);
		assertEquals("01010002 10,80 Sem retorno ;", historico(tela));
		filtrarStatus(tela, 4);
		assertEquals("01010001 49,80 37,80 ERP-77;", historico(tela));
		filtrarStatus(tela, 0);
		tela.findViewById(R.id.tbFiltroCorte_consultapedidos).performClick();
		assertEquals("01010001 49,80 37,80 ERP-77;", historico(tela));
	}

	@Test
	public void observacaoDoRetornoComStatusNaCor() throws Exception {
		ConsultaPedidoActivity tela = abrirRetornos();
		ListView lv = tela.findViewById(R.id.lvHistoricoPedidos_consultapedidos);

		// Row 1 is 01010001, the order with a return, and its observation button opens a dialog
		// with a WebView.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.ibObservacao_linhapedidohistorico).performClick();

		Dialog dialogo = ShadowDialog.getLatestDialog();
		WebView wv = dialogo.findViewById(R.id.wvObservacao_dialogobservacaoretorno);
		String html = shadowOf(wv).getLastLoadData().data;
		// The loaded HTML carries a status colour, the Venda label and the newline turned into
		// <br>. JavaScript stays off, and Fechar closes the dialog.
		assertTrue(html, html.contains("background-color: c8e6c9") && html.contains(">Venda</div>") && html.contains("Faltou manteiga<br>Entrega amanhã"));
		assertFalse(wv.getSettings().getJavaScriptEnabled());
		dialogo.findViewById(R.id.bFechar_dialogobservacaoretorno).performClick();
		assertFalse(dialogo.isShowing());
	}
}
