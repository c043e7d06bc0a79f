/*
 * Drives the performance screens from the home button and checks what they show from the seeded
 * databases. The card screen opens when the Desempenho table has rows, and the older quota screen
 * opens when that table is empty. Each test calls abrirInicio first, then edits the bases with sql
 * before pressing the button, so the screen reads the altered data when it opens. Card text is
 * read back through card, and group pages and subgroup lists through the inherited texto helper.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import raldetec.argos.R;

public class DesempenhoTest extends TelasTeste {

	/**
	 * Reads the text of the card at position indice in one of the two card columns. The child must
	 * hold a tvTexto_carddesempenho view, or the cast chain throws.
	 */
	private static String card(View coluna, int indice) {
		return ((TextView) ((ViewGroup) coluna).getChildAt(indice).findViewById(R.id.tvTexto_carddesempenho)).getText().toString();
	}

	@Test
	public void novaTelaMostraCardsDasConsultasEMetasPorGrupo() throws Exception {
		abrirInicio();
		// The stand-in's cards are Vendas, Pedidos and Positivação; a broken query shows its error.
		sql("Argos.db3", "INSERT INTO Desempenho (Label, Tipo, Sql, Ordem) VALUES (?, ?, ?, ?)", "Quebrado", "I", "SELECT x FROM nada", 4);
		// One row in the orders base makes the order-count card in the right column read "1".
		sql("ArgosPedidos.db3", "INSERT INTO Pedido (_id, numero, cliente) VALUES (1, '10100001', 'C001')");
		DesempenhoActivity tela = botao(R.id.bMeuDesempenho_telainicial, DesempenhoActivity.class);

		View esquerda = tela.findViewById(R.id.llEsquerda_desempenho);
		View direita = tela.findViewById(R.id.llDireita_desempenho);
		// Cards alternate between the columns in Ordem order: first left, second right, third left
		// again. That is why the broken query with Ordem 4 lands at right index 1.
		assertEquals("R$ 12.500,00", card(esquerda, 0));
		assertEquals("1", card(direita, 0));
		assertEquals("50,00%", card(esquerda, 1));
		// The failing SELECT does not stop the screen from opening; only its own card shows the
		// error prefix.
		assertTrue(card(direita, 1).startsWith("|ERROR| - "));

		ViewPager paginas = tela.findViewById(R.id.view_pager);
		// Switching pages and then idling the main looper lets the pager create the second page's
		// fragment before it is looked up.
		paginas.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Fragment pager adapters tag each page "android:switcher:<pager id>:<position>", so this
		// finds the page at index 1.
		Fragment grupo = tela.getSupportFragmentManager().findFragmentByTag("android:switcher:" + paginas.getId() + ":1");
		ListView subgrupos = grupo.getView().findViewById(R.id.lvRegistrosDesempenho_desempenho);
		assertEquals(1, subgrupos.getCount());
		assertEquals("Queijos", texto(subgrupos, 0, R.id.tvDescricaoSubGrupo_linhavendedorsubgrupo));
		assertEquals(" (75,00%)", texto(subgrupos, 0, R.id.tvRealizadoPorcentagem_linhavendedorsubgrupo));
	}

	@Test
	public void telaAntigaMostraCotaInadimplenciaESubgrupos() throws Exception {
		abrirInicio();
		// Without the company's cards the button opens the older screen.
		sql("Argos.db3", "DELETE FROM Desempenho");
		MeuDesempenho tela = botao(R.id.bMeuDesempenho_telainicial, MeuDesempenho.class);

		// 12 500 sold against a 30 000 quota gives 12500 / 30000 = 41,67%. The share is painted
		// red because it is below the quota.
		assertEquals("R$ 12.500,00", texto(tela, R.id.tvVendas_meudesempenho));
		assertEquals("R$ 30.000,00", texto(tela, R.id.tvCota_meudesempenho));
		assertEquals("41,67%", texto(tela, R.id.tvCotaAtingida_meudesempenho));
		assertEquals(Color.RED, ((ColorDrawable) tela.findViewById(R.id.tvCotaAtingida_meudesempenho).getBackground()).getColor());
		assertEquals("4", texto(tela, R.id.tvPedidos_meudesempenho));
		assertEquals("1/2", texto(tela, R.id.tvClientes_meudesempenho));
		assertEquals("R$ 350,00", texto(tela, R.id.tvInadimplencia_meudesempenho));
		assertEquals(View.GONE, tela.findViewById(R.id.trCotaUnidades_meudesempenho).getVisibility());

		tela.findViewById(R.id.bVerSubgrupos_meudesempenho).performClick();
		MeuDesempenhoSubgrupo subgrupo = seguir(tela, MeuDesempenhoSubgrupo.class);
		ListView lista = subgrupo.findViewById(R.id.lvSubgrupos_meudesempenhosubgrupo);
		assertEquals(1, lista.getCount());
		assertEquals("75,00%", texto(lista, 0, R.id.tvRealizadoPorcentagem_linhavendedorsubgrupo));
	}

	@Test
	public void trocaDeGrupoRecarregaCotasEUnidades() throws Exception {
		abrirInicio();
		sql("Argos.db3", "DELETE FROM Desempenho");
		// Adds two rows for seller 0101: one with a zero quota, and one with quota 2000, sales 500
		// and a unit quota of 100.
		sql("Argos.db3", "INSERT INTO Vendedor (codigo, nome, cota, vendas, grupo, cotaUnidades, vendasUnidades) VALUES ('0101', 'João Silva', 0, 500, 'Bebidas', 0, 0), ('0101', 'João Silva', 2000, 500, 'Laticínios', 100, 40)");
		MeuDesempenho tela = botao(R.id.bMeuDesempenho_telainicial, MeuDesempenho.class);

		// Without a quota the share is zero and red, and the unit rows are hidden.
		assertEquals("0,00%", texto(tela, R.id.tvCotaAtingida_meudesempenho));
		assertEquals(Color.RED, ((ColorDrawable) tela.findViewById(R.id.tvCotaAtingida_meudesempenho).getBackground()).getColor());
		assertEquals(View.GONE, tela.findViewById(R.id.trCotaUnidades_meudesempenho).getVisibility());

		((Spinner) tela.findViewById(R.id.sGrupoVendedor_meudesempenho)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("25,00%", texto(tela, R.id.tvCotaAtingida_meudesempenho));
		assertEquals(View.VISIBLE, tela.findViewById(R.id.trCotaUnidades_meudesempenho).getVisibility());
		assertEquals("100,00", texto(tela, R.id.tvCotaUnidades_meudesempenho));
	}
}
