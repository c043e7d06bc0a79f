package raldetec.argos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import raldetec.argos.activity.SincronizarDados;
import raldetec.argos.activity.TelaInicial;
import raldetec.argos.service.HTTPSService;
import raldetec.argos.service.SincronizacaoDadosFTPService;
import raldetec.argos.util.AjusteBanco;
import raldetec.argos.util.Constantes;
import stubs.ServidorSincronizacao;

/**
 * Tests against the sync-server stand-in (stubs/). Robolectric runs no service by itself: a bind gets a real
 * HTTPSService, and sincronizar() creates the sync service the screen starts.
 */
public abstract class BaseServidorTeste extends BaseTeste {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected ServiceController<SincronizacaoDadosFTPService> servico;

	@Before
	public void iniciarServidor() throws Exception {
		ServidorSincronizacao.iniciar();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HTTPSService.class),
				Robolectric.setupService(HTTPSService.class).onBind(null));
	}

	@After
	public void pararServico() {
		if (servico != null)
			servico.destroy();
	}

	/** Downloads demo.JoaoSilva as AlterarBanco does after its key check: Constantes, then ALTERAR_BANCO. */
	protected SincronizarDados baixarEmpresa() throws Exception {
		AjusteBanco.ajustarBancos(app);
		Constantes.empresaDownload = "demo";
		Constantes.usuarioDownload = "JoaoSilva";
		return sincronizar(new Intent().putExtra("ALTERAR_BANCO", true));
	}

	/** Opens SincronizarDados, runs the service it starts and waits until the sync ends. */
	protected SincronizarDados sincronizar(Intent intent) throws Exception {
		intent.setClass(app, SincronizarDados.class);
		shadowOf(app).clearStartedServices();
		final SincronizarDados tela = Robolectric.buildActivity(SincronizarDados.class, intent).setup().get();
		servico = Robolectric.buildService(SincronizacaoDadosFTPService.class, shadowOf(tela).getNextStartedService()).create();
		aguardar(new Callable<Boolean>() {
			public Boolean call() {
				return texto(tela, R.id.bCancelar_sincronizardados).equals("Ok");
			}
		});
		servico.destroy();
		servico = null;
		return tela;
	}

	/** Company demo.JoaoSilva installed, then the home screen, which adjusts its bases. */
	protected ActivityController<TelaInicial> abrirTelaInicial() throws Exception {
		instalarEmpresa();
		return Robolectric.buildActivity(TelaInicial.class).setup();
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	protected static void aguardar(Callable<Boolean> condicao) throws Exception {
		long fim = System.currentTimeMillis() + 20000;
		while (!condicao.call()) {
			assertTrue("tempo esgotado", System.currentTimeMillis() < fim);
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}
}
