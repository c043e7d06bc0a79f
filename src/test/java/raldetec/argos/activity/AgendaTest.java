/*
 * Drives the route screen opened from the home screen over the demo company's route, which has
 * C001 and C002 today. Helpers pick dates in date dialogs, select option-menu items by title, find
 * a row by client code and shown date, and return the actions a row's dialog offers; the main
 * looper is idled after each tap, so posted dialogs and refreshes happen before the asserts.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mob10.android.framework.util.DataUtil;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;
import raldetec.argos.util.Constantes;

@Config(shadows = { AbasReais.Atividade.class, AbasReais.Host.class, AbasReais.Aba.class })
public class AgendaTest extends TelasTeste {
	// Starts of today and tomorrow, taken once when the class loads; rows are matched by these
	// dates formatted with the null pattern.
	private static final Date HOJE = DataUtil.getDateInicio();
	private static final Date AMANHA = DataUtil.somarQtdDias(1, HOJE);
	private ActivityController<Agenda> agenda;

	/** Opens "Roteiro" from the home screen, with or without the parameter that allows adding, copying and removing. */
	private Agenda abrirAgenda(boolean permitirInclusao) {
		if (permitirInclusao) {
			// Without this parameter a row offers only Visitar and Não visitar, as the second test
			// asserts.
			sql("Argos.db3", "INSERT INTO Parametros (CHAVE, TIPO, VALOR) VALUES ('Agenda.PermitirInclusao', 'B', 'S')");
			inicio.pause().resume();
		}
		inicio.get().findViewById(R.id.bRoteiro_telainicial).performClick();
		agenda = abrir(inicio.get(), Agenda.class);
		return agenda.get();
	}

	private ListView roteiro() {
		return agenda.get().findViewById(R.id.lvRoteiro_agenda);
	}

	private static void ocioso() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirmar() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ocioso();
	}

	/** Sets the date in the picker shown last and confirms it. */
	private static void confirmarData(Date data) {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, as updateDate expects, so the fields pass unchanged.
		c.setTime(data);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		confirmar();
	}

	private void escolherData(int idBotao, Date data) {
		agenda.get().findViewById(idBotao).performClick();
		confirmarData(data);
	}

	private void menu(String titulo) {
		RoboMenu menu = new RoboMenu(agenda.get());
		agenda.get().onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Each item with a matching title is selected; a title that matches none does nothing,
			// so a wrong title fails only at a later assert.
			if (menu.getItem(i).getTitle().equals(titulo)) {
				agenda.get().onOptionsItemSelected(menu.getItem(i));
			}
		}
	}

	/** Row of the client on the date. */
	private int linha(String cliente, Date data) {
		for (int i = 0; i < roteiro().getCount(); i++) {
			if (texto(roteiro(), i, R.id.tvCodigoCliente_linharoteiro).equals(cliente)
					&& texto(roteiro(), i, R.id.tvDataPedido_linharoteiro).equals(DataUtil.formataData(data, null))) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the row and returns the actions its menu offers, choosing the given one. */
	private List<String> acao(int linha, String escolhida) {
		clicar(roteiro(), linha);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter itens = menu.getListView().getAdapter();
		List<String> acoes = new ArrayList<String>();
		for (int i = 0; i < itens.getCount(); i++) {
			acoes.add(itens.getItem(i).toString());
		}
		if (escolhida != null) {
			// The actions are read before the click, so one call both checks the whole menu and
			// makes the choice.
			shadowOf(menu).clickOnItem(acoes.indexOf(escolhida));
			ocioso();
		}
		return acoes;
	}

	@Test
	public void adicionaClienteNaDataFinalUmaVezEExclui() throws Exception {
		abrirInicio();
		Agenda tela = abrirAgenda(true);
		assertEquals(2, roteiro().getCount());
		assertEquals("2", texto(tela, R.id.tvNaoVisitados_agenda));

		escolherData(R.id.bDataFinal_agenda, AMANHA);
		assertEquals(DataUtil.formataData(AMANHA, null), texto(tela, R.id.bDataFinal_agenda));
		// Adding the first client of the list twice on tomorrow leaves three rows both times, so
		// the second add makes no duplicate.
		for (int vez = 0; vez < 2; vez++) {
			menu("Adicionar");
			MeusClientes clientes = seguir(tela, MeusClientes.class);
			clicar((ListView) clientes.findViewById(R.id.lvClientesPorPesquisa_meusclientes), 0);
			assertTrue(clientes.isFinishing());
			agenda.pause().resume();
			assertEquals(3, roteiro().getCount());
		}
		// With the parameter set the row also offers removal; removing it leaves today's two rows.
		assertEquals(Arrays.asList("Visitar", "Não visitar", "Excluir Roteiro"), acao(linha("C001", AMANHA), "Excluir Roteiro"));
		assertEquals(2, roteiro().getCount());
		assertEquals(-1, linha("C001", AMANHA));
	}

	@Test
	public void naoVisitarMarcaOClienteEVisitarAbrePedido() throws Exception {
		abrirInicio();
		Agenda tela = abrirAgenda(false);

		// Without the parameter only the two visit actions are offered; Não visitar then asks for
		// confirmation.
		assertEquals(Arrays.asList("Visitar", "Não visitar"), acao(linha("C001", HOJE), "Não visitar"));
		confirmar();
		assertEquals("Não vendeu", texto(roteiro(), linha("C001", HOJE), R.id.tvSituacao_linharoteiro));
		// Marking C001 brings the not-visited count from 2 to 1 and counts it as not positive.
		assertEquals("1", texto(tela, R.id.tvNaoVisitados_agenda));
		assertEquals("1", texto(tela, R.id.tvNaoPositivados_agenda));

		acao(linha("C002", HOJE), "Visitar");
		seguir(tela, Pedido.class);
		// Visiting opens Pedido with a draft for that client.
		assertEquals("C002", RepositorioRascunhoPedido.instance().retornarClienteRascunho());
	}

	@Test
	public void copiaUmDiaParaOutroSemDuplicar() throws Exception {
		abrirInicio();
		// Tomorrow's route from the company already has C001.
		sql("Argos.db3", "INSERT INTO AgendaPedidos (Data, Sequencial, Cliente, NumeroPedido, ValorPedido, StatusPedido) VALUES (date('now', 'localtime', '+1 day') || ' 00:00:00', 1, 'C001', '', 0, '00')");
		Agenda tela = abrirAgenda(true);
		// Each pass copies today onto tomorrow: confirm, then the source date, then the target
		// date.
		for (int vez = 0; vez < 2; vez++) {
			menu("Copiar");
			confirmar();
			confirmarData(HOJE);
			confirmarData(AMANHA);
		}

		escolherData(R.id.bDataFinal_agenda, AMANHA);
		// From today to tomorrow the total is 4, today's two and tomorrow's C001 and C002, so
		// neither the company's C001 nor the second copy adds a row.
		assertEquals("4", texto(tela, R.id.tvTotal_agenda));
		escolherData(R.id.bDataInicial_agenda, AMANHA);
		assertEquals(2, roteiro().getCount());
		assertTrue(linha("C001", AMANHA) >= 0 && linha("C002", AMANHA) >= 0);
	}

	@Test
	public void linhaComPedidoOfereceAcoesDoPedidoEExibirCopiaParaORascunho() throws Exception {
		abrirInicio();
		// An order for C001 dated now, plus a Retornos row for its number with status 02.
		sql("ArgosPedidos.db3", "INSERT INTO HistoricoPedido (_id, numero, dataInicio, dataFim, cliente, tipoPedido, prazo, formaPagamento, tabelaPreco, valorTotal, "
				+ "descontoComercial) VALUES (1, '10100001', datetime('now', 'localtime'), datetime('now', 'localtime'), 'C001', 'NF', '02', 'BO', '1', 1234.5, 0)");
		sql("ArgosPedidos.db3", "INSERT INTO Retornos (pedido, statusPedido, observacaoRetorno, codigoCliente, dataPedido) "
				+ "VALUES ('10100001', '02', 'Entregue', 'C001', date('now', 'localtime'))");
		Agenda tela = abrirAgenda(false);

		// The order adds a third row, listed first, with its number and the situation Venda.
		assertEquals(3, roteiro().getCount());
		assertEquals("10100001", texto(roteiro(), 0, R.id.tvNumeroPedido_linharoteiro));
		assertEquals("Venda", texto(roteiro(), 0, R.id.tvSituacao_linharoteiro));
		assertEquals("1", texto(tela, R.id.tvTotalVisitas_agenda));
		// valorTotal 1234.5 shows as 1.234,50, and the order counts as one visit.
		assertEquals("1.234,50", texto(tela, R.id.tvTotalValor_agenda));
		assertEquals(Arrays.asList("Exibir", "Repetir", "Enviar e-mail", "Enviar por Whatsapp", "Obs Retorno"), acao(0, "Exibir"));
		// Exibir puts the draft in display mode for the order's client before Pedido opens.
		assertEquals(SituacaoRascunhoEnum.EXIBIR_PEDIDO, Constantes.situacaoRascunho);
		assertEquals("C001", RepositorioRascunhoPedido.instance().retornarClienteRascunho());
		seguir(tela, Pedido.class);
	}
}
