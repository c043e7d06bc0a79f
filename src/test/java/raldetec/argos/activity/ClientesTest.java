/*
 * Exercises the client screens that are reached from the home screen. The tests search Meus
 * Clientes by text and by location, walk a two-level client report, read a client's details with
 * its order history and charges, and start a sale that replaces an unsaved draft. Each test opens
 * the home screen through the TelasTeste helpers and inserts any extra rows straight into
 * Argos.db3 or ArgosPedidos.db3. It then moves on with botao, clicar and seguir, taking each
 * screen that the previous one started.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioRascunhoPedido;

@Config(shadows = { AbasReais.Atividade.class, AbasReais.Host.class, AbasReais.Aba.class })
public class ClientesTest extends TelasTeste {

	// Opens the home screen and presses its Meus Clientes button, then returns the screen that the
	// button started.
	private MeusClientes meusClientes() throws Exception {
		abrirInicio();
		return botao(R.id.bMeusClientes_telainicial, MeusClientes.class);
	}

	// Reads the client code shown in the given row of a client list.
	private static String codigo(ListView lista, int posicao) {
		return texto(lista, posicao, R.id.tvCodigoCliente_linhacliente);
	}

	@Test
	public void pesquisaPorTextoELocalEToqueAbreDetalhes() throws Exception {
		MeusClientes tela = meusClientes();
		ListView lista = tela.findViewById(R.id.lvClientesPorPesquisa_meusclientes);
		EditText filtro = tela.findViewById(R.id.etFiltro_meusclientes);

		// The filter reacts as soon as the text changes. quente matches only C002, bom preço puts
		// C001 first with its situation icon visible, and the single letter b keeps both clients.
		filtro.setText("quente");
		assertEquals(1, lista.getCount());
		assertEquals("C002", codigo(lista, 0));
		filtro.setText("bom preço");
		assertEquals("C001", codigo(lista, 0));
		assertEquals(View.VISIBLE, linha(lista, 0).findViewById(R.id.ivSituacaoCliente_linhacliente).getVisibility());
		filtro.setText("b");
		assertEquals(2, lista.getCount());
		Spinner locais = tela.findViewById(R.id.sLocais_meusclientes);
		// Checks every location entry and selects any entry whose map value is Mooca, so the last
		// matching entry is the one left selected.
		for (int i = 0; i < locais.getCount(); i++) {
			if ("Mooca".equals(((Map<?, ?>) locais.getItemAtPosition(i)).get("2131296848"))) {
				locais.setSelection(i);
			}
		}
		// The spinner's selection event arrives through the main looper, so the looper is idled
		// before the list is counted. Mooca narrows the list to C002, and position 0 brings both
		// clients back.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lista.getCount());
		assertEquals("C002", codigo(lista, 0));
		locais.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, lista.getCount());

		// Tapping row 1 opens that client's details. The header starts with the four-character
		// code followed by ' - ', seven characters in all, which is exactly what the substring
		// compares.
		clicar(lista, 1);
		DetalhesCliente detalhes = seguir(tela, DetalhesCliente.class);
		assertEquals(codigo(lista, 1) + " - ", texto(detalhes, R.id.tvCliente_detalhescliente).substring(0, 7));
	}

	@Test
	public void relatorioDesceNiveisVoltaEMostraErro() throws Exception {
		abrirInicio();
		// Both reports have two levels. sql1 lists the first level as pairs of columns, and sql2
		// holds the client query with '@' in its WHERE clause; picking Mooca below yields only
		// C002. The second report has invalid SQL and no second query, so it takes the error path.
		String insert = "INSERT INTO Relatorios (titulo, niveis, modulo, ordem, sql1, sql2) VALUES (?, 2, 'clientes', ?, ?, ?)";
		sql("Argos.db3", insert, "Por bairro", 1, "SELECT DISTINCT bairro, bairro FROM Cliente ORDER BY 1",
				"SELECT codigo, razaoSocial, nomeFantasia, cnpj FROM Cliente WHERE bairro = '@'");
		sql("Argos.db3", insert, "Quebrado", 2, "SELECT x FROM nada", null);
		MeusClientes tela = botao(R.id.bMeusClientes_telainicial, MeusClientes.class);
		ListView relatorios = tela.findViewById(R.id.lvRelatorios_meusclientes);
		ListView nivel1 = tela.findViewById(R.id.lvRelatoriosNivel1_meusclientes);
		ListView clientes = tela.findViewById(R.id.lvClientesPorRelatorio_meusclientes);
		Button voltar = tela.findViewById(R.id.bRelatorio_meusclientes);
		((TabHost) tela.findViewById(android.R.id.tabhost)).setCurrentTab(1);

		// The tab selected just above holds the report lists, which start with the two inserted
		// reports.
		assertEquals(2, relatorios.getCount());
		clicar(relatorios, 0);
		assertEquals(View.VISIBLE, nivel1.getVisibility());
		assertEquals("Mooca", texto(nivel1, 1, R.id.tvNome_linharelatoriocliente));
		clicar(nivel1, 1);
		assertEquals(View.VISIBLE, clientes.getVisibility());
		assertEquals(1, clientes.getCount());
		assertEquals("C002", codigo(clientes, 0));
		// The return button doubles as a breadcrumb: the report title, then the chosen value after
		// a newline.
		assertEquals("Por bairro >\nMooca", voltar.getText().toString());
		// Pressing the button goes up one level, back to the value list. The hardware back key
		// then goes up to the report list without finishing the activity.
		voltar.performClick();
		assertEquals(View.VISIBLE, nivel1.getVisibility());
		assertEquals(View.INVISIBLE, clientes.getVisibility());
		tela.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(View.VISIBLE, relatorios.getVisibility());
		assertFalse(tela.isFinishing());

		// Opening the broken report shows the error view and sets the button label to VOLTAR.
		clicar(relatorios, 1);
		assertEquals(View.VISIBLE, tela.findViewById(R.id.tvErroRelatorio_meusclientes).getVisibility());
		assertEquals("VOLTAR", voltar.getText().toString());
	}

	@Test
	public void detalhesMostramClientePedidosECobrancas() throws Exception {
		abrirInicio();
		// This single history order for C001 feeds both the last-purchase field and the only row
		// of the orders list. 1234.5 is shown as 1.234,50, and its date appears with a four-digit
		// year in the header and a two-digit year in the row.
		sql("ArgosPedidos.db3", "INSERT INTO HistoricoPedido (_id, numero, dataInicio, dataFim, cliente, tipoPedido, prazo, formaPagamento, valorTotal) "
				+ "VALUES (1, '10100001', '2024-11-20 10:00:00', '2024-11-20 10:30:00', 'C001', 'NF', '02', 'BO', 1234.5)");
		MeusClientes clientes = botao(R.id.bMeusClientes_telainicial, MeusClientes.class);
		clicar((ListView) clientes.findViewById(R.id.lvClientesPorPesquisa_meusclientes), 0);
		DetalhesCliente tela = seguir(clientes, DetalhesCliente.class);

		assertEquals("C001 - Mercado Bom Preço Ltda", texto(tela, R.id.tvCliente_detalhescliente));
		assertEquals("11.222.333/0001-81", texto(tela, R.id.tvCNPJ_detalhescliente));
		assertEquals("Liberado", texto(tela, R.id.tvSituacao_detalhescliente));
		assertEquals("20/11/2024", texto(tela, R.id.tvUltimaCompra_detalhescliente));
		assertEquals("R$ 350,00", texto(tela, R.id.tvEmAberto_detalhescliente));
		assertEquals("R$ 4.650,00", texto(tela, R.id.tvDisponivel_detalhescliente));
		assertEquals("28 dias", texto(tela, R.id.tvPrazoPadrao_detalhescliente));
		assertEquals("Boleto", texto(tela, R.id.tvFormaPagamentoPadrao_detalhescliente));
		ListView pedidos = tela.findViewById(R.id.lvPedidos_detalhescliente);
		assertEquals(1, pedidos.getCount());
		assertEquals("1.234,50", texto(pedidos, 0, R.id.tvTotal_linhapedidoclientehistorico));
		assertEquals("20/11/24", texto(pedidos, 0, R.id.tvData_linhapedidoclientehistorico));

		// The charges button opens Minha Cobrança with this client in its header and one charge
		// listed.
		tela.findViewById(R.id.bCobrancas_detalhescliente).performClick();
		MinhaCobranca cobrancas = seguir(tela, MinhaCobranca.class);
		assertEquals("C001 - Bom Preço", texto(cobrancas, R.id.tvCliente_minhacobranca));
		assertEquals(1, ((ListView) cobrancas.findViewById(R.id.lvCobrancas_minhacobranca)).getCount());

		// A detail screen built directly from an intent carrying an unknown code shows an alert
		// instead of the client.
		Intent semCliente = new Intent(RuntimeEnvironment.getApplication(), DetalhesCliente.class).putExtra("CODIGO_CLIENTE", "C999");
		Robolectric.buildActivity(DetalhesCliente.class, semCliente).setup();
		assertEquals("Não foi possível encontrar o cliente.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void venderApagaORascunhoAposConfirmarEAbrePedidoDoCliente() throws Exception {
		abrirInicio();
		// A saved draft for C002 already exists, so starting a sale for C001 must first ask
		// whether to discard it.
		sql("ArgosPedidos.db3", "INSERT INTO RascunhoPedido (numero, cliente) VALUES ('10100099', 'C002')");
		MeusClientes clientes = botao(R.id.bMeusClientes_telainicial, MeusClientes.class);
		clicar((ListView) clientes.findViewById(R.id.lvClientesPorPesquisa_meusclientes), 0);
		DetalhesCliente tela = seguir(clientes, DetalhesCliente.class);

		tela.findViewById(R.id.bVender_detalhescliente).performClick();
		AlertDialog confirmar = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Você possui um Pedido não salvo. Deseja continuar e apagá-lo?", shadowOf(confirmar).getMessage().toString());
		// Confirming and idling the looper deletes the draft. A draft for C001 exists only after
		// the Pedido screen started by Vender has been run.
		confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(RepositorioRascunhoPedido.instance().retornarClienteRascunho());

		seguir(tela, Pedido.class);
		assertEquals("C001", RepositorioRascunhoPedido.instance().retornarClienteRascunho());
	}
}
