/*
 * Opens each tabbed screen and checks its tab titles and first ViewPager page. verificar builds
 * the screen from an Intent, reads every tab title, and finds page 0 through the tag
 * FragmentPagerAdapter gives its fragments. verificarProduto adds the CHAMADO_PELA_TELA_PEDIDO
 * extra for the product screen, whose tabs change with that extra and with the Campanha table.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mob10.android.framework.bd.Repositorio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import raldetec.argos.BaseTeste;
import raldetec.argos.R;

public class TelasComAbasTest extends BaseTeste {

	/** Opens the screen and checks its tab titles and that the first page is the given fragment, resumed and shown. */
	private void verificar(Class<? extends Activity> tela, Intent intent, int idAbas, int idPaginas, Class<?> primeira, String... titulos) {
		AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(tela, intent).setup().get();
		TabLayout abas = activity.findViewById(idAbas);
		List<String> lidos = new ArrayList<String>();
		for (int i = 0; i < abas.getTabCount(); i++) {
			lidos.add(abas.getTabAt(i).getText().toString());
		}
		// The simple name is the failure message, so a mismatch names the screen.
		assertEquals(tela.getSimpleName(), Arrays.asList(titulos), lidos);
		ViewPager paginas = activity.findViewById(idPaginas);
		// android:switcher:<pager id>:<position> is the tag FragmentPagerAdapter gives each page,
		// so position 0 finds the first one.
		Fragment pagina = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + paginas.getId() + ":0");
		assertEquals(0, paginas.getCurrentItem());
		// The page must be of the expected class, resumed and with a visible view, not only
		// created.
		assertTrue(tela.getSimpleName(), primeira.isInstance(pagina) && pagina.isResumed() && pagina.getView().isShown());
	}

	private void verificarProduto(boolean telaPedido, String... titulos) {
		// The extra is an int, 1 or 0, not a boolean.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsultaProdutoActivity.class).putExtra("CHAMADO_PELA_TELA_PEDIDO", telaPedido ? 1 : 0);
		verificar(ConsultaProdutoActivity.class, intent, R.id.tabs_consultaproduto, R.id.view_pager_consultaproduto, ConsultaProdutoFragmentFornecedor.class, titulos);
	}

	@Test
	public void telasAbremComAbasEPrimeiraPagina() throws Exception {
		instalarEmpresa();
		Robolectric.buildActivity(TelaInicial.class).setup();

		verificar(ConsultaPedidoActivity.class, null, R.id.tabs, R.id.view_pager, ConsultaPedidoFragmentNaoEnviados.class, "Não enviados", "Retorno");
		verificar(DesempenhoActivity.class, null, R.id.tabs, R.id.view_pager, DesempenhoFragmentCards.class, "Resumo", "Por grupo");
		// The three client screens share one tab and the same first fragment.
		for (Class<? extends Activity> tela : Arrays.asList(ClienteActivity.class, CadastroClienteActivity.class, ConsultaClienteActivity.class)) {
			verificar(tela, null, R.id.tabs, R.id.view_pager, ConsultaClienteFragmentRelatorio.class, "Por relatório");
		}
		verificarProduto(false, "Por fornecedor", "Campanhas");
		// Opened from an order, the product screen gains a Histórico tab.
		verificarProduto(true, "Por fornecedor", "Campanhas", "Histórico");
		// With Campanha emptied, the Campanhas tab is dropped in both cases.
		Repositorio.getDataBase("Argos.db3").execSQL("DELETE FROM Campanha");
		verificarProduto(false, "Por fornecedor");
		verificarProduto(true, "Por fornecedor", "Histórico");
	}
}
