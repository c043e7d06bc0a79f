package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Date;

import mob10.android.framework.bd.Repositorio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;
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

/** Pedido is a TabActivity; the shadows below let the real TabActivity and TabHost build its tabs. */
@Config(shadows = { ConsultaPedidoTest.TabActivityReal.class, ConsultaPedidoTest.TabHostReal.class, ConsultaPedidoTest.TabSpecReal.class })
public class ConsultaPedidoTest extends BaseTeste {
	@Implements(TabActivity.class) public static class TabActivityReal extends ShadowActivityGroup {}
	@Implements(TabHost.class) public static class TabHostReal extends ShadowViewGroup {}
	@Implements(TabHost.TabSpec.class) public static class TabSpecReal {}

	private TelaInicial inicial;

	/** Saves an order the way Pedido does: a draft with its items, then salvarRascunhoParaPedido. Items are "produto:quantidade:preco". */
	static void criarPedido(String numero, String cliente, String tipo, String valor, String... itens) {
		criarRascunho(numero, cliente, tipo, valor, itens);
		RepositorioOperacoesPedido.instance().salvarRascunhoParaPedido();
	}

	static void criarRascunho(String numero, String cliente, String tipo, String valor, String... itens) {
		RascunhoPedido p = new RascunhoPedido();
		p.setNumero(numero);
		p.setDataInicio(new Date());
		p.setDataFim(new Date());
		p.setCodigoCliente(cliente);
		p.setCodigoVendedor("101");
		p.setCodigoTipoPedido(tipo);
		p.setCodigoPrazo("02");
		p.setCodigoFormaPagamento("BO");
		p.setCodigoTabelaPreco("1");
		p.setValorTotal(new BigDecimal(valor));
		RepositorioRascunhoPedido.instance().criarRascunhoPedido(p);
		for (String item : itens) {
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

	/** Installs the company, with the given company-data statements, and opens the home screen, whose start creates the orders database. */
	private void abrirInicial(String... sqlEmpresa) throws Exception {
		instalarEmpresa();
		SQLiteDatabase bd = SQLiteDatabase.openDatabase(PASTA_BD + "Argos.db3", null, 0);
		for (String sql : sqlEmpresa) {
			bd.execSQL(sql);
		}
		bd.close();
		inicial = Robolectric.buildActivity(TelaInicial.class).setup().get();
		shadowOf(inicial).getNextStartedActivity();
	}

	/** Opens the order search through the home screen's button. */
	private ConsultaPedidoActivity abrirConsulta() {
		while (shadowOf(inicial).getNextStartedActivity() != null) {
		}
		inicial.findViewById(R.id.bPesquisarPedido_telainicial).performClick();
		Intent intent = shadowOf(inicial).getNextStartedActivity();
		return Robolectric.buildActivity(ConsultaPedidoActivity.class, intent).setup().get();
	}

	private static String texto(View raiz, int id) {
		return ((TextView) raiz.findViewById(id)).getText().toString();
	}

	private static View linha(ConsultaPedidoActivity tela, int lista, int posicao) {
		ListView lv = tela.findViewById(lista);
		return lv.getAdapter().getView(posicao, null, lv);
	}

	private static View linha(ConsultaPedidoActivity tela, int posicao) {
		return linha(tela, R.id.lvPedidos_consultapedidos, posicao);
	}

	private static String rodape(ConsultaPedidoActivity tela) {
		View v = tela.getWindow().getDecorView();
		return texto(v, R.id.tvQuantidadePedidos_consultapedidos) + " " + texto(v, R.id.tvTotal_consultapedidos) + " / "
				+ texto(v, R.id.tvQuantidadePedidosSegurados_consultapedidos) + " " + texto(v, R.id.tvTotalSegurado_consultapedidos);
	}

	private static String consultar(String sql, String... args) {
		Cursor c = Repositorio.getDataBase("ArgosPedidos.db3").rawQuery(sql, args);
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return r;
	}

	@Test
	public void listaPedidosNaoEnviadosComRodape() throws Exception {
		abrirInicial();
		criarPedido("01010001", "C001", "NF", "47.60", "1001:2:18.90", "1002:1:9.80");
		criarPedido("01010002", "C002", "NF", "10.80", "2001:2:5.40");

		ConsultaPedidoActivity tela = abrirConsulta();

		ListView lista = tela.findViewById(R.id.lvPedidos_consultapedidos);
		assertEquals(2, lista.getAdapter().getCount());
		View l = linha(tela, 0);
		assertEquals("01010001", texto(l, R.id.tvNumero_linhapedido));
		assertEquals("C001 - Bom Preço", texto(l, R.id.tvCodigoCliente_linhapedido) + texto(l, R.id.tvCliente_linhapedido));
		assertEquals("2 47,60 28 dias", texto(l, R.id.tvQuantidade_linhapedido) + " " + texto(l, R.id.tvTotal_linhapedido) + " " + texto(l, R.id.tvPrazo_linhapedido));
		assertEquals("2 58,40 / 0 0,00", rodape(tela));
	}

	@Test
	public void segurarELiberarPedido() throws Exception {
		abrirInicial();
		criarPedido("01010001", "C001", "NF", "47.60", "1001:2:18.90", "1002:1:9.80");
		criarPedido("01010002", "C002", "NF", "10.80", "2001:2:5.40");
		ConsultaPedidoActivity tela = abrirConsulta();

		linha(tela, 0).findViewById(R.id.ivSegurar_linhapedido).performClick();
		assertEquals("1", consultar("SELECT segurado FROM Pedido WHERE numero = ?", "01010001"));
		assertEquals("1 10,80 / 1 47,60", rodape(tela));

		linha(tela, 0).findViewById(R.id.ivSegurar_linhapedido).performClick();
		assertEquals("0", consultar("SELECT segurado FROM Pedido WHERE numero = ?", "01010001"));
		assertEquals("2 58,40 / 0 0,00", rodape(tela));
	}

	@Test
	public void pedidoDeVendaSemItensNaoPodeSerLiberado() throws Exception {
		abrirInicial();
		criarPedido("01010001", "C001", "NF", "0");
		criarPedido("01010002", "C002", "NV", "0");
		ConsultaPedidoActivity tela = abrirConsulta();

		linha(tela, 1).findViewById(R.id.ivSegurar_linhapedido).performClick();
		linha(tela, 1).findViewById(R.id.ivSegurar_linhapedido).performClick();
		assertEquals("0", consultar("SELECT segurado FROM Pedido WHERE numero = ?", "01010002"));

		linha(tela, 0).findViewById(R.id.ivSegurar_linhapedido).performClick();
		linha(tela, 0).findViewById(R.id.ivSegurar_linhapedido).performClick();
		assertEquals("1", consultar("SELECT segurado FROM Pedido WHERE numero = ?", "01010001"));
		assertEquals("O pedido selecionado está sem itens e não pode ser liberado.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("1 0,00 / 1 0,00", rodape(tela));
	}

	@Test
	public void exibirPedidoAbreSomenteLeitura() throws Exception {
		abrirInicial();
		criarPedido("01010001", "C001", "NF", "47.60", "1001:2:18.90", "1002:1:9.80");
		ConsultaPedidoActivity tela = abrirConsulta();

		linha(tela, 0).findViewById(R.id.ibExibir_linhapedido).performClick();

		Intent intent = shadowOf(tela).getNextStartedActivity();
		assertEquals(Pedido.class.getName(), intent.getComponent().getClassName());
		assertEquals("01010001", RepositorioRascunhoPedido.instance().retornarNumeroPedido());
		Pedido pedido = Robolectric.buildActivity(Pedido.class, intent).setup().get();
		ListView itens = pedido.findViewById(R.id.lvItens_itenspedido);
		assertEquals(2, itens.getAdapter().getCount());
		assertEquals(View.INVISIBLE, pedido.findViewById(R.id.bEncerrar_pedido).getVisibility());
		assertFalse(pedido.findViewById(R.id.etObservacao_pedido).isEnabled());

		pedido.findViewById(R.id.bVoltar_pedido).performClick();
		assertEquals("", RepositorioRascunhoPedido.instance().retornarNumeroPedido());
		assertEquals("1", consultar("SELECT COUNT(*) FROM Pedido"));
	}

	private static void executarArgos(String sql, Object... args) {
		Repositorio.getDataBase("Argos.db3").execSQL(sql, args);
	}

	private static Intent proxima(ConsultaPedidoActivity tela, Class<?> classe) {
		Intent intent = shadowOf(tela).getNextStartedActivity();
		assertEquals(classe.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void responder(int botao) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void excluirPedidoDevolveFlexAcumulado() throws Exception {
		abrirInicial("INSERT INTO Parametros (CHAVE, TIPO, VALOR) VALUES ('Pedido.AcumularFlex', 'B', 'S')");
		criarPedido("01010001", "C001", "NF", "49.80", "1001:2:20.00:18.90", "1002:1:9.80");
		criarPedido("01010002", "C002", "NF", "10.80", "2001:2:5.40");
		ConsultaPedidoActivity tela = abrirConsulta();

		linha(tela, 0).findViewById(R.id.ibExcluir_linhapedido).performClick();
		assertEquals("Deseja realmente Excluir este Pedido?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		responder(AlertDialog.BUTTON_POSITIVE);

		assertEquals("01010002", consultar("SELECT group_concat(numero) FROM Pedido"));
		assertEquals("0", consultar("SELECT COUNT(*) FROM PedidoItens WHERE pedido = ?", "01010001"));
		Cursor c = Repositorio.getDataBase("Argos.db3").rawQuery("SELECT flex FROM Vendedor", null);
		c.moveToFirst();
		assertEquals(147.8, c.getDouble(0), 0.001);
		c.close();
		proxima(tela, ConsultaPedidoActivity.class);
		assertTrue(tela.isFinishing());
	}

	@Test
	public void alterarPedidoComRascunhoAbertoPedeConfirmacao() throws Exception {
		abrirInicial();
		criarPedido("01010001", "C001", "NF", "47.60", "1001:2:18.90", "1002:1:9.80");
		criarRascunho("01010002", "C002", "NF", "10.80", "2001:2:5.40");
		ConsultaPedidoActivity tela = abrirConsulta();

		linha(tela, 0).findViewById(R.id.ibAlterar_linhapedido).performClick();
		assertEquals("Você possui um Pedido não salvo. Deseja continuar e apagá-lo?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(tela).getNextStartedActivity());
		responder(AlertDialog.BUTTON_POSITIVE);

		proxima(tela, Pedido.class);
		assertEquals(SituacaoRascunhoEnum.ALTERAR_PEDIDO, Constantes.situacaoRascunho);
		assertEquals("01010001", RepositorioRascunhoPedido.instance().retornarNumeroPedido());
		assertEquals("2", consultar("SELECT COUNT(*) FROM RascunhoPedidoItens WHERE pedido = ?", "01010001"));
		assertEquals("0", consultar("SELECT COUNT(*) FROM RascunhoPedidoItens WHERE pedido = ?", "01010002"));
	}

	@Test
	public void repetirPedidoCriaRascunhoNovoComPrecosAtuais() throws Exception {
		abrirInicial();
		executarArgos("INSERT INTO Produto (codigo, descricao, fornecedor) VALUES ('3001', 'Fubá 1 kg', 'F2')");
		criarPedido("01010001", "C001", "NF", "40.00", "1001:2:17.00", "3001:1:6.00");
		ConsultaPedidoActivity tela = abrirConsulta();

		linha(tela, 0).findViewById(R.id.ibRepetir_linhapedido).performClick();

		Intent intent = proxima(tela, Pedido.class);
		assertEquals("'3001'", intent.getStringExtra("PRODUTOS_INEXISTENTES"));
		assertEquals(SituacaoRascunhoEnum.NOVO_PEDIDO, Constantes.situacaoRascunho);
		String numero = RepositorioRascunhoPedido.instance().retornarNumeroPedido();
		assertFalse(numero.equals("01010001"));
		assertEquals("1001 2.0 18.9", consultar("SELECT group_concat(produto || ' ' || quantidade || ' ' || preco) FROM RascunhoPedidoItens WHERE pedido = ?", numero));
		assertEquals("37.80", consultar("SELECT printf('%.2f', valorTotal) FROM RascunhoPedido"));
		assertEquals("40.00", consultar("SELECT printf('%.2f', valorTotal) FROM Pedido WHERE numero = ?", "01010001"));
	}

	@Test
	public void repetirComPrecoDeTabelaZeradoMostraErroESemRascunho() throws Exception {
		abrirInicial();
		executarArgos("UPDATE ProdutoListaTabela SET precoTabela1 = 0 WHERE produto = ?", "1002");
		criarPedido("01010001", "C001", "NF", "47.60", "1001:2:18.90", "1002:1:9.80");
		ConsultaPedidoActivity tela = abrirConsulta();

		linha(tela, 0).findViewById(R.id.ibRepetir_linhapedido).performClick();

		assertNull(shadowOf(tela).getNextStartedActivity());
		assertEquals("Não foi possível repetir o pedido selecionado. Existem inconsistências com a tabela de preços atual.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("0", consultar("SELECT COUNT(*) FROM RascunhoPedido"));
	}

	@Test
	public void sincronizacaoObrigatoriaBloqueiaAlterarERepetirMasNaoExibir() throws Exception {
		abrirInicial();
		criarPedido("01010001", "C001", "NF", "47.60", "1001:2:18.90", "1002:1:9.80");
		RepositorioSincronizacaoObrigatoria.instance().sincronizacaoObrigatoria();
		inicial = Robolectric.buildActivity(TelaInicial.class).setup().get();
		ConsultaPedidoActivity tela = abrirConsulta();

		for (int botao : new int[] { R.id.ibAlterar_linhapedido, R.id.ibRepetir_linhapedido }) {
			linha(tela, 0).findViewById(botao).performClick();
			assertEquals("Sincronização obrigatória", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			assertNull(shadowOf(tela).getNextStartedActivity());
		}
		assertEquals("0", consultar("SELECT COUNT(*) FROM RascunhoPedido"));
		linha(tela, 0).findViewById(R.id.ibExibir_linhapedido).performClick();
		proxima(tela, Pedido.class);
	}

	@Test
	public void enviarPedidoPorEmailAoCliente() throws Exception {
		abrirInicial();
		criarPedido("01010001", "C001", "NF", "47.60", "1001:2:18.90", "1002:1:9.80");
		ConsultaPedidoActivity tela = abrirConsulta();

		linha(tela, 0).findViewById(R.id.ibEmail_linhapedido).performClick();

		Intent email = shadowOf(tela).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("compras@bompreco.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("[Demo Distribuidora] Pedido 01010001", email.getStringExtra(Intent.EXTRA_SUBJECT));
		File anexo = new File(tela.getExternalFilesDir(null), "argos/pedido01010001.html");
		assertEquals("raldetec.argos.provider", ((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
		String html = new String(Files.readAllBytes(anexo.toPath()), "UTF-8");
		assertTrue(html, html.contains("Queijo prato 500 g") && html.contains("Manteiga 200 g") && html.contains("Mercado Bom Preço Ltda"));
	}

	@Test
	public void compartilharPorWhatsappOuPedirInstalacao() throws Exception {
		abrirInicial();
		criarPedido("01010001", "C001", "NF", "47.60", "1001:2:18.90", "1002:1:9.80");
		ConsultaPedidoActivity tela = abrirConsulta();

		linha(tela, 0).findViewById(R.id.ibWhatsapp_linhapedido).performClick();
		assertEquals("Instale o Whatsapp", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tela).getNextStartedActivity());

		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(tela.getPackageManager()).installPackage(whatsapp);
		linha(tela, 0).findViewById(R.id.ibWhatsapp_linhapedido).performClick();
		Intent escolha = shadowOf(tela).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
		Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", envio.getPackage());
		assertTrue(new File(tela.getExternalFilesDir(null), "argos/pedido01010001.html").length() > 0);
	}

	/** Two orders sent by the sync; the first got a return with status Venda, a cut and an observation. */
	private ConsultaPedidoActivity abrirRetornos() throws Exception {
		abrirInicial();
		criarPedido("01010001", "C001", "NF", "47.60", "1001:2:18.90", "1002:1:9.80");
		criarPedido("01010002", "C002", "NF", "10.80", "2001:2:5.40");
		RepositorioSincronizacao.instance().moverPedidosEnviadosHistorico();
		executarArgos("INSERT INTO RetornoPedidos (pedido, data, statusPedido, valorAtendido, observacaoRetorno, codigoCliente, dataPedido, pedidoERP, cortes) "
				+ "VALUES (?, datetime('now', 'localtime'), '02', 37.8, ?, 'C001', date('now', 'localtime'), 'ERP-77', 1)", "01010001", "Faltou manteiga\nEntrega amanhã");
		RepositorioSincronizacao.instance().transferirStatusPedidos("Argos.db3");
		return abrirConsulta();
	}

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

	@Test
	public void listaRetornosComFiltros() throws Exception {
		ConsultaPedidoActivity tela = abrirRetornos();

		assertEquals("0", consultar("SELECT COUNT(*) FROM Pedido"));
		assertEquals("01010002 10,80 Sem retorno ;01010001 47,60 37,80 ERP-77;", historico(tela));
		ListView lv = tela.findViewById(R.id.lvHistoricoPedidos_consultapedidos);
		assertEquals(Color.RED, ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tvAtendido_linhapedidohistorico)).getCurrentTextColor());

		((EditText) tela.findViewById(R.id.etFiltro_consultapedidos)).setText("pão");
		assertEquals("01010002 10,80 Sem retorno ;", historico(tela));
		((EditText) tela.findViewById(R.id.etFiltro_consultapedidos)).setText("");
		((Spinner) tela.findViewById(R.id.sFiltro_consultapedidos)).setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("01010002 10,80 Sem retorno ;", historico(tela));
		((Spinner) tela.findViewById(R.id.sFiltro_consultapedidos)).setSelection(4);
		ShadowLooper.idleMainLooper();
		assertEquals("01010001 47,60 37,80 ERP-77;", historico(tela));
		((Spinner) tela.findViewById(R.id.sFiltro_consultapedidos)).setSelection(0);
		ShadowLooper.idleMainLooper();
		tela.findViewById(R.id.tbFiltroCorte_consultapedidos).performClick();
		assertEquals("01010001 47,60 37,80 ERP-77;", historico(tela));
	}

	@Test
	public void observacaoDoRetornoComStatusNaCor() throws Exception {
		ConsultaPedidoActivity tela = abrirRetornos();
		ListView lv = tela.findViewById(R.id.lvHistoricoPedidos_consultapedidos);

		lv.getAdapter().getView(1, null, lv).findViewById(R.id.ibObservacao_linhapedidohistorico).performClick();

		Dialog dialogo = ShadowDialog.getLatestDialog();
		WebView wv = dialogo.findViewById(R.id.wvObservacao_dialogobservacaoretorno);
		String html = shadowOf(wv).getLastLoadData().data;
		assertTrue(html, html.contains("background-color: 009600") && html.contains(">Venda</div>") && html.contains("Faltou manteiga<br>Entrega amanhã"));
		assertFalse(wv.getSettings().getJavaScriptEnabled());
		dialogo.findViewById(R.id.bFechar_dialogobservacaoretorno).performClick();
		assertFalse(dialogo.isShowing());
	}
}
