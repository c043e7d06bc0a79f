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
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioRascunhoPedido;

public class ClientesTest extends TelasTeste {

	private MeusClientes meusClientes() throws Exception {
		abrirInicio();
		return botao(R.id.bMeusClientes_telainicial, MeusClientes.class);
	}

	private static String codigo(ListView lista, int posicao) {
		return texto(lista, posicao, R.id.tvCodigoCliente_linhacliente);
	}

	@Test
	public void pesquisaPorTextoELocalEToqueAbreDetalhes() throws Exception {
		MeusClientes tela = meusClientes();
		ListView lista = tela.findViewById(R.id.lvClientesPorPesquisa_meusclientes);
		EditText filtro = tela.findViewById(R.id.etFiltro_meusclientes);

		filtro.setText("quente");
		assertEquals(1, lista.getCount());
		assertEquals("C002", codigo(lista, 0));
		filtro.setText("bom preço");
		assertEquals("C001", codigo(lista, 0));
		assertEquals(View.VISIBLE, linha(lista, 0).findViewById(R.id.ivSituacaoCliente_linhacliente).getVisibility());
		filtro.setText("b");
		assertEquals(2, lista.getCount());

		clicar(lista, 1);
		DetalhesCliente detalhes = seguir(tela, DetalhesCliente.class);
		assertEquals(codigo(lista, 1) + " - ", texto(detalhes, R.id.tvCliente_detalhescliente).substring(0, 7));
	}
}
