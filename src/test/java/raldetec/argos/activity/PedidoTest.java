/*
 * Checks that opening a new order for a client starts GpsService, with the real tab shadows
 * installed for the order screen.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import mob10.android.framework.service.GpsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import raldetec.argos.BaseServidorTeste;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;
import raldetec.argos.util.Constantes;

/**
 * The order screen needs the tab shadows from AbasReais in place of the default ones.
 */
@Config(shadows = { AbasReais.Atividade.class, AbasReais.Host.class, AbasReais.Aba.class })
public class PedidoTest extends BaseServidorTeste {

	@Test
	public void novoPedidoPedeLocalizacaoAoGpsService() throws Exception {
		abrirTelaInicial();
		// As "Incluir Pedido" and the client chosen in MeusClientes leave it.
		Constantes.situacaoRascunho = SituacaoRascunhoEnum.NOVO_PEDIDO;
		// Clears the services started so far, so that the next one read is started by the order
		// screen.
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(Pedido.class, new Intent(app, Pedido.class).putExtra("CODIGO_CLIENTE", "C001")).setup();

		Intent servico = shadowOf(app).getNextStartedService();
		assertEquals(GpsService.class.getName(), servico.getComponent().getClassName());
	}
}
