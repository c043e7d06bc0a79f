/*
 * Opens TelaParametros, ConsultaPedidos and ConsultaPedidos2 after the home screen and checks one
 * view in each: a non-empty parameter spinner, two tabs, and the order list. The AbasReais shadows
 * in @Config apply to every activity the test builds.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import raldetec.argos.R;

/** The screens no path from the launcher reaches still open on a company with their views. */
@Config(shadows = { AbasReais.Atividade.class, AbasReais.Host.class, AbasReais.Aba.class })
public class TelasSemCaminhoTest extends TelasTeste {

	@Test
	public void abremComSuasViews() throws Exception {
		// abrirInicio installs the company first, so the screens open with its data.
		abrirInicio();
		TelaParametros parametros = Robolectric.buildActivity(TelaParametros.class).setup().get();
		assertTrue(((Spinner) parametros.findViewById(R.id.sParametros_telaparametros)).getCount() > 0);
		ConsultaPedidos pedidos = Robolectric.buildActivity(ConsultaPedidos.class).setup().get();
		// Two tabs in the screen's TabHost.
		assertEquals(2, pedidos.getTabHost().getTabWidget().getTabCount());
		ConsultaPedidos2 pedidos2 = Robolectric.buildActivity(ConsultaPedidos2.class).setup().get();
		assertNotNull(pedidos2.findViewById(R.id.lvPedidos_consultapedidos2));
	}
}
