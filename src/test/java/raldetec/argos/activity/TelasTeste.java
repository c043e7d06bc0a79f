package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import raldetec.argos.BaseTeste;

/** Base of the screen tests: the company is installed and the screens are opened as the app opens them. */
abstract class TelasTeste extends BaseTeste {
	protected ActivityController<TelaInicial> inicio;

	/** Installs the company and opens the home screen, leaving aside its permission request. */
	protected TelaInicial abrirInicio() throws Exception {
		instalarEmpresa();
		inicio = Robolectric.buildActivity(TelaInicial.class).setup();
		shadowOf(inicio.get()).getNextStartedActivity();
		return inicio.get();
	}

	/** Opens the screen the given one started last, checking it is the expected class. */
	protected static <T extends Activity> ActivityController<T> abrir(Activity origem, Class<T> tela) {
		Intent intent = shadowOf(origem).getNextStartedActivity();
		assertEquals(tela.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(tela, intent).setup();
	}

	protected static <T extends Activity> T seguir(Activity origem, Class<T> tela) {
		return abrir(origem, tela).get();
	}

	/** Taps a home button and opens the screen it starts. */
	protected <T extends Activity> T botao(int id, Class<T> tela) {
		inicio.get().findViewById(id).performClick();
		return seguir(inicio.get(), tela);
	}

	/** The row view the list shows at the position. */
	protected static View linha(ListView lista, int posicao) {
		return lista.getAdapter().getView(posicao, null, lista);
	}

	protected static String texto(ListView lista, int posicao, int id) {
		return ((TextView) linha(lista, posicao).findViewById(id)).getText().toString();
	}

	protected static void clicar(ListView lista, int posicao) {
		lista.performItemClick(linha(lista, posicao), posicao, lista.getItemIdAtPosition(posicao));
	}
}
