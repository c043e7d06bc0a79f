/*
 * Drives the order screens through Robolectric against the demo databases and checks order
 * features beyond an item's price and quantity. Each test starts a draft order with the BasePedido
 * helpers, then acts on views, dialogs and started intents, and finally reads the draft tables
 * with SQL to see what was stored. The shared controllers pedido and produtos hold the order and
 * product-search screens. Helpers that reopen those screens replace the controllers, so later
 * steps act on the new instance. Tests that change a parameter or table midway pause and resume
 * the order screen before the next step.
 */
package raldetec.argos.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import raldetec.argos.R;
import raldetec.argos.util.Constantes;

/** Order tools beyond the item's price and quantity: client change, last price, calculator, photos, patrimony, contact. */
public class PedidoRecursosTest extends BasePedido {

	/**
	 * Switching the client moves the draft with its item to C002. Switching to a client whose
	 * discount conditions differ is refused.
	 */
	@Test
	public void trocarClienteSoComAsMesmasCondicoes() {
		Pedido tela = novoPedido();
		incluir("Laticínios", "1001", 1);

		// The client button finishes the order screen, and the new client is picked in
		// MeusClientes, which opens a fresh order screen.
		clicar(tela, R.id.bNomeCliente_pedido);
		assertTrue(tela.isFinishing());
		MeusClientes clientes = abrir(tela, MeusClientes.class).get();
		clicar(clientes.findViewById(R.id.lvClientesPorPesquisa_meusclientes), "C002", false);
		pedido = abrir(clientes, Pedido.class);
		assertEquals("C002 - Pão Quente", texto(pedido.get(), R.id.bNomeCliente_pedido));
		// The join counts the draft's items, so "1" shows that the item included before the switch
		// went along with the draft to C002.
		assertArrayEquals(new String[] { "C002", "1" }, linha("SELECT r.cliente, count(i._id) FROM RascunhoPedido r JOIN RascunhoPedidoItens i ON i.pedido = r.numero"));

		// Raising C001's company discount cap by one gives it conditions that differ from C002's,
		// so the switch back must be refused.
		sql("Argos.db3", "UPDATE Cliente SET descontoMaximoEmpresa = descontoMaximoEmpresa + 1 WHERE codigo = ?", "C001");
		clicar(pedido.get(), R.id.bNomeCliente_pedido);
		clientes = abrir(pedido.get(), MeusClientes.class).get();
		clicar(clientes.findViewById(R.id.lvClientesPorPesquisa_meusclientes), "C001", false);
		assertEquals("O estado e as condições de desconto precisam ser iguais ao cliente Pão Quente", responder(AlertDialog.BUTTON_POSITIVE));
		// After the refusal the draft still belongs to C002.
		assertEquals("C002", linha("SELECT cliente FROM RascunhoPedido")[0]);
	}

	@Test
	public void repetirUltimoPrecoDoCliente() {
		novoPedido();
		// Stores two last prices for C001: 18 for product 1001 and 5 for product 1002, both with
		// no discount and a quantity of 1.
		sql("ArgosPedidos.db3", "INSERT INTO PrecoUltimoPedido (cliente, produto, preco, desconto, quantidade) VALUES (?, ?, ?, 0, 1), (?, ?, ?, 0, 1)", "C001", "1001", 18, "C001", "1002", 5);
		ManterItem item = abrirProduto("Laticínios", "1001");
		mais(item, 1);
		clicar(item, R.id.bRepetirPreco_manteritem);
		assertEquals("18,00", texto(item, R.id.tvPreco_manteritem));
		// Answering yes sets the static Constantes.repetirPrecos flag, which makes the next
		// product open with its own last price.
		assertEquals("Deseja repetir o preço dos próximos itens?", responder(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Constantes.repetirPrecos);
		vender(item);
		assertEquals("18", linha("SELECT preco FROM RascunhoPedidoItens WHERE produto = ?", "1001")[0]);

		// The next item takes its last price by itself, held at today's limits.
		item = abrirProduto("Laticínios", "1002");
		// The stored 5 for 1002 is not applied. The expected 8,82 equals 9,80, the plain price of
		// 1002 in the campaign test, less 10%.
		assertEquals("Não foi possível aplicar o último preço devido a mudanças ocorridas na política de descontos", responder(AlertDialog.BUTTON_POSITIVE));
		assertEquals("8,82", texto(item, R.id.tvPreco_manteritem));
	}

	@Test
	public void calculadoraInstaladaOuDoSistema() throws Exception {
		novoPedido();
		ManterItem item = abrirProduto("Laticínios", "1001");
		clicar(item, R.id.bCalculadora_manteritem);
		// With no calculator activity registered, the button starts an intent that only carries
		// CATEGORY_APP_CALCULATOR.
		Intent sistema = shadowOf(item).getNextStartedActivity();
		assertTrue(sistema.hasCategory(Intent.CATEGORY_APP_CALCULATOR));

		ComponentName calculadora = new ComponentName("net.tecnotopia.SimpleCalculator", "net.tecnotopia.SimpleCalculator.Main");
		IntentFilter filtro = new IntentFilter(Intent.ACTION_MAIN);
		filtro.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering the SimpleCalculator launcher activity in the shadow package manager makes
		// the next click start that component directly.
		shadowOf(item.getPackageManager()).addActivityIfNotPresent(calculadora);
		shadowOf(item.getPackageManager()).addIntentFilterForActivity(calculadora, filtro);
		clicar(item, R.id.bCalculadora_manteritem);
		assertEquals(calculadora, shadowOf(item).getNextStartedActivity().getComponent());
	}

	/** The campaign dialog of the search screen, opened by a tap on the campaign row or by itself. */
	private View dialogoCampanha(ConsultaProdutoActivity busca) {
		// The dialog is looked up by its fragment tag. The assertion fails with a message if it is
		// missing or hidden, and the decor view is returned so that lookups search the dialog
		// window rather than the activity.
		DialogFragment f = (DialogFragment) busca.getSupportFragmentManager().findFragmentByTag("campanha");
		assertTrue("a campanha não abriu", f != null && f.getDialog().isShowing());
		return f.getDialog().getWindow().getDecorView();
	}

	/** A new order, its product search on the campaigns tab and a tap on the campaign. */
	private Pedido abrirCampanhaDoPedido() {
		Pedido tela = novoPedido();
		clicar(tela, R.id.ibIncluir_itenspedido);
		// Replaces the shared produtos controller, so dialogoCampanha and later steps work on this
		// search screen.
		produtos = abrir(tela, ConsultaProdutoActivity.class);
		((ViewPager) produtos.get().findViewById(R.id.view_pager_consultaproduto)).setCurrentItem(1);
		// Lets posted work run so the campaigns page is in place before its list is clicked.
		ShadowLooper.idleMainLooper();
		clicar(produtos.get().findViewById(R.id.lvCampanhas_consultaproduto), "Laticínios em dobro", false);
		return tela;
	}

	@Test
	public void itensDeCampanhaIncluidosEExcluidos() {
		Pedido tela = abrirCampanhaDoPedido();
		View d = dialogoCampanha(produtos.get());
		// On a first opening the update button offers to add the campaign items.
		assertEquals("Adicionar\nItens", ((Button) d.findViewById(R.id.bAtualizarItensCampanha_consultaprodutoitem)).getText().toString());
		ListView itens = d.findViewById(R.id.lvCampanhaItens_consultaprodutoitem);
		// A null convertView builds a fresh row, which is then handed back as convertView to test
		// recycling.
		View linha = itens.getAdapter().getView(0, null, itens);
		((EditText) linha.findViewById(R.id.etQuantidade_linhacampanhaitem)).setText("1");
		// A row scrolled away shows the next item, and brought back keeps what was typed.
		assertEquals("1002", texto(itens.getAdapter().getView(1, linha, itens), R.id.tvCodigoProduto_linhacampanhaitem));
		assertEquals("1", texto(itens.getAdapter().getView(0, linha, itens), R.id.etQuantidade_linhacampanhaitem));
		d.findViewById(R.id.bAtualizarItensCampanha_consultaprodutoitem).performClick();
		// A quantity of 1 on the first item alone breaks the campaign's minimum and maximum rules,
		// so only a toast appears and nothing is written.
		assertEquals("As quantidades mínimas e máximas estão incorretas", ShadowToast.getTextOfLatestToast());
		assertEquals(0, contar("RascunhoPedidoItens"));

		// The fill button sets valid quantities, and the update that follows writes the items and
		// closes the search screen.
		d.findViewById(R.id.bPreencherCampanha_consultaprodutoitem).performClick();
		d.findViewById(R.id.bAtualizarItensCampanha_consultaprodutoitem).performClick();
		assertTrue(produtos.get().isFinishing());
		// The stored price is the table price less the campaign discount: 18,90 less 10% gives
		// 17,01, for a quantity of 2 under campaign 10.
		assertArrayEquals(new String[] { "1001", "2", "17.01", "18.9", "10", "10" }, linha("SELECT produto, quantidade, preco, precoTabela, desconto, campanha FROM RascunhoPedidoItens ORDER BY produto"));
		assertEquals("1002", linha("SELECT produto FROM RascunhoPedidoItens WHERE campanha = ? AND quantidade = 1", "10")[0]);
		// Closes the search screen and pauses and resumes the order, as happens when returning
		// from the search, before its item list is clicked.
		produtos.pause().stop().destroy();
		pedido.pause().resume();
		ShadowLooper.idleMainLooper();

		// A tap on a campaign item reopens the campaign with its quantities; "Excluir" takes them all out.
		clicar((ListView) tela.findViewById(R.id.lvItens_itenspedido), "Manteiga", false);
		produtos = abrir(tela, ConsultaProdutoActivity.class);
		d = dialogoCampanha(produtos.get());
		itens = d.findViewById(R.id.lvCampanhaItens_consultaprodutoitem);
		// Reopened from an order item, the dialog shows the stored quantity 2 in the first row.
		assertEquals("2", ((EditText) itens.getAdapter().getView(0, null, itens).findViewById(R.id.etQuantidade_linhacampanhaitem)).getText().toString());
		d.findViewById(R.id.bExcluirItensCampanha_consultaprodutoitem).performClick();
		assertTrue(produtos.get().isFinishing());
		// Excluir removes every campaign row from the draft, leaving it empty.
		assertEquals(0, contar("RascunhoPedidoItens"));
	}

	@Test
	public void campanhaSemMaximoNemDescontoSobreviveARecriacao() {
		// Clears the discount and the maximum quantity of 1002 in the campaign, before the order
		// is opened.
		sql("Argos.db3", "UPDATE CampanhaItens SET desconto = NULL, qtdMaxima = NULL WHERE produto = ?", "1002");
		abrirCampanhaDoPedido();
		// Turning the device builds the screen and its dialog again.
		produtos.recreate();
		View d = dialogoCampanha(produtos.get());
		ListView itens = d.findViewById(R.id.lvCampanhaItens_consultaprodutoitem);
		// With no discount, the row shows the plain price of 9,80.
		assertEquals("Preço: 9,80", texto(itens.getAdapter().getView(1, null, itens), R.id.tvPrecoFormatado_linhacampanhaitem));
		((EditText) itens.getAdapter().getView(0, null, itens).findViewById(R.id.etQuantidade_linhacampanhaitem)).setText("2");
		((EditText) itens.getAdapter().getView(1, null, itens).findViewById(R.id.etQuantidade_linhacampanhaitem)).setText("40");
		d.findViewById(R.id.bAtualizarItensCampanha_consultaprodutoitem).performClick();
		// Forty units are accepted because no maximum is set, and the empty campaign discount is
		// stored as 0 at the plain price of 9.8.
		assertArrayEquals(new String[] { "1002", "40", "9.8", "0" }, linha("SELECT produto, quantidade, preco, desconto FROM RascunhoPedidoItens WHERE campanha = ? ORDER BY produto DESC", "10"));
	}

	/** The search screen's menu, as the action bar builds it, and a tap on its only entry; returns the toast. */
	private String calcularNaBusca() {
		clicar(pedido.get(), R.id.ibIncluir_itenspedido);
		produtos = abrir(pedido.get(), ConsultaProdutoActivity.class);
		// The menu is built by hand with RoboMenu and its first item is selected directly. The
		// returned text joins the item's title and the latest toast.
		RoboMenu menu = new RoboMenu(produtos.get());
		produtos.get().onCreateOptionsMenu(menu);
		MenuItem item = menu.getItem(0);
		produtos.get().onOptionsItemSelected(item);
		return item.getTitle() + ": " + ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void negociacaoEMargemParciais() {
		novoPedido();
		ManterItem item = abrirProduto("Laticínios", "1001");
		mais(item, 2);
		clicar(item, R.id.bEscalaPreco_manteritem);
		clicar(item, R.id.bEscalaPreco_manteritem);
		clicar(item, R.id.bMaisPreco_manteritem);
		vender(item);
		// The expected figures agree: 2 units at 19,90 make the partial total of 39,80, and the
		// 2,00 over the 37,80 table total is 5,29%.
		assertEquals("Calcular Negociação: Parcial: R$ 39,80\nNegociação (5,29%): R$ 2,00", calcularNaBusca());

		produtos.pause().stop().destroy();
		// Switches the menu entry to margin. The order is then resumed before the search screen is
		// opened again.
		parametro("Produto.CalcularMargem", "B", "S");
		pedido.pause().resume();
		// The margin is the same 2,00 over the 39,80 partial: 2,00 / 39,80 = 5,03%.
		assertEquals("Calcular Margem: Parcial: R$ 39,80\nMargem: 5,03%", calcularNaBusca());
	}

	/** The order screen's shadow is the tab one (AbasReais). */
	private ShadowActivity sombra(Activity tela) {
		// Shadow.extract returns whatever shadow is registered for the activity, here read through
		// the ShadowActivity type.
		return Shadow.extract(tela);
	}

	@Test
	public void fotoDoPedidoGuardadaEExcluida() throws Exception {
		// Allows at most one photo per order, so the second camera tap must be refused.
		parametro("Pedido.MaximoFotos", "I", "1");
		Pedido tela = novoPedido();
		// Granting both permissions lets the camera button start the capture intent with no
		// permission prompt.
		shadowOf(tela.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		clicar(tela, R.id.ibCamera_abapedido_pedido);
		Intent camera = sombra(tela).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera app writes its photo in the file the order made for it.
		File[] fotos = new File(tela.getExternalFilesDir(null), "argos/bkp").listFiles();
		// Exactly one file waits for the photo, so the single captured image can be traced to it.
		assertEquals(1, fotos.length);
		try (FileOutputStream s = new FileOutputStream(fotos[0])) {
			// Writes a real JPEG so the result handler has an image to read.
			Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, s);
		}
		// A RESULT_OK result stores one image row and removes the temporary file.
		sombra(tela).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(1, contar("RascunhoPedidoImagem"));
		assertFalse(fotos[0].exists());

		clicar(tela, R.id.ibCamera_abapedido_pedido);
		assertEquals("A quantidade máxima de fotos permitida por Pedido é: 1.", responder(AlertDialog.BUTTON_POSITIVE));

		clicar(tela, R.id.ibGaleria_abapedido_pedido);
		Dialog galeria = ShadowDialog.getLatestDialog();
		// The counter reads current photo over total, here one of one.
		assertEquals("1 / 1", ((android.widget.TextView) galeria.findViewById(R.id.tvQtdFotos_pedido_imagem)).getText().toString());
		galeria.findViewById(R.id.bExcluir_pedido_imagem).performClick();
		// Lets the confirmation dialog posted by the delete button appear before it is answered.
		ShadowLooper.idleMainLooper();
		assertEquals("Deseja excluir a imagem?", responder(AlertDialog.BUTTON_POSITIVE));
		assertEquals(0, contar("RascunhoPedidoImagem"));
		// With no photo left, the gallery shows its empty-state text.
		assertEquals(View.VISIBLE, galeria.findViewById(R.id.tvSemFotos_pedido_imagem).getVisibility());
	}

	@Test
	public void patrimonioLidoPorQrCodeEGravadoNoPedido() {
		parametro("Pedido.InformarPatrimonio", "B", "S");
		Pedido tela = novoPedido();
		incluir("Laticínios", "1001", 3);
		encerrar();
		// With the patrimony parameter on, closing an order with no patrimony lists the missing
		// patrimony among the errors.
		assertTrue(responder(AlertDialog.BUTTON_POSITIVE).contains("\n- Informe pelo menos um patrimônio."));

		clicar(tela, R.id.ibQRCode_abaobservacao_pedido);
		Intent leitor = sombra(tela).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", leitor.getAction());
		// The scanner result arrives in the SCAN_RESULT extra and fills the first inventory field.
		sombra(tela).receiveResult(leitor, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PAT-77"));
		assertEquals("PAT-77", texto(tela, R.id.etInventario1_pedido));
		((EditText) tela.findViewById(R.id.etInventario3_pedido)).setText("PAT-78");
		encerrar();
		assertEquals("Pedido 01010001 cadastrado com sucesso", ShadowToast.getTextOfLatestToast());
		// Two rows are stored and the smallest value is PAT-77, so the blank second field adds no
		// row.
		assertArrayEquals(new String[] { "2", "PAT-77" }, linha("SELECT count(*), min(valor) FROM PedidoInventario WHERE pedido = ?", "01010001"));
	}

	@Test
	public void contatoDoClienteAtualizadoAoAbrirAsAbas() {
		Pedido tela = novoPedido();
		// Opening tab 2 pops up the contact update dialog for the order's client.
		tela.getTabHost().setCurrentTab(2);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.etContato_atualizarcliente)).setText("Carlos");
		((EditText) d.findViewById(R.id.etCelular_atualizarcliente)).setText("11988887777");
		d.findViewById(R.id.bConfirmar_atualizarcliente).performClick();
		// With the email still empty the dialog stays open and reports the missing data.
		assertEquals("Todos os dados são obrigatórios", ((android.widget.TextView) d.findViewById(R.id.tvMensagem_atualizarcliente)).getText().toString());
		((EditText) d.findViewById(R.id.etEmail_atualizarcliente)).setText("carlos@bompreco");
		d.findViewById(R.id.bConfirmar_atualizarcliente).performClick();
		// An address with no dot in its domain is rejected.
		assertEquals("Informe um email válido", ((android.widget.TextView) d.findViewById(R.id.tvMensagem_atualizarcliente)).getText().toString());
		((EditText) d.findViewById(R.id.etEmail_atualizarcliente)).setText("carlos@bompreco.example");
		d.findViewById(R.id.bConfirmar_atualizarcliente).performClick();
		assertFalse(d.isShowing());
		// The row is stored for C001 with an empty dataSincronizacao.
		assertArrayEquals(new String[] { "Carlos", "11988887777", "carlos@bompreco.example", null }, linha("SELECT nome, telefone, email, dataSincronizacao FROM AtualizacaoContatoCliente WHERE codigoCliente = ?", "C001"));

		// Just updated: the other tabs no longer ask.
		tela.getTabHost().setCurrentTab(3);
		// The latest dialog is still the same one, so opening tab 3 showed no new prompt.
		assertSame(d, ShadowDialog.getLatestDialog());
	}
}
