/*
 * Opens TelaInicial with no server and checks what it shows. With no company it asks for one and
 * starts AlterarBanco, which repeats the prompt. With a company installed it shows seller, company
 * and last update date, and asks for the permissions in Constantes.PERMISSOES. It warns by toast
 * when one of them is denied and asks no more once all are granted.
 */
package raldetec.argos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import raldetec.argos.BaseTeste;
import raldetec.argos.R;
import raldetec.argos.bd.RepositorioSincronizacao;
import raldetec.argos.util.Constantes;

public class TelaInicialTest extends BaseTeste {

	@Test
	public void primeiroAcessoLevaAAdicionarEmpresa() {
		TelaInicial tela = Robolectric.buildActivity(TelaInicial.class).setup().get();

		// First access shows no dialog; the prompt is carried by the subtitle.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("Adicione uma empresa", tela.getSupportActionBar().getSubtitle());
		Intent proxima = shadowOf(tela).getNextStartedActivity();
		assertEquals(AlterarBanco.class.getName(), proxima.getComponent().getClassName());
		AlterarBanco alterar = Robolectric.buildActivity(AlterarBanco.class, proxima).setup().get();
		assertEquals("Adicione uma empresa", ((TextView) alterar.findViewById(R.id.tvEmpresaAtual_alterarbanco)).getText().toString());
	}

	@Test
	public void empresaInstaladaMostraVendedorEmpresaESincronizacao() throws Exception {
		instalarEmpresa();

		TelaInicial tela = Robolectric.buildActivity(TelaInicial.class).setup().get();

		assertNull(ShadowDialog.getLatestDialog());
		// The first started activity is the permission request, not another screen.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(tela).getNextStartedActivity().getAction());
		assertEquals("João Silva", tela.getSupportActionBar().getTitle());
		assertEquals("Demo Distribuidora", tela.getSupportActionBar().getSubtitle());
		Cursor c = RepositorioSincronizacao.instance().retornarSincronizacao("ultimaAtualizacao");
		c.moveToFirst();
		String data = c.getString(0);
		c.close();
		// The stored value has year at 0-3, month at 5-6 and day at 8-9; the screen shows
		// day/month/year followed by everything from index 10 on, the time with its separator.
		String exibida = data.substring(8, 10) + "/" + data.substring(5, 7) + "/" + data.substring(0, 4) + data.substring(10);
		assertEquals(exibida, ((TextView) tela.findViewById(R.id.tvUltimaAtualizacao_telainicial)).getText().toString());
	}

	@Test
	public void permissoesPedidasENegadasAvisam() throws Exception {
		instalarEmpresa();
		TelaInicial tela = Robolectric.buildActivity(TelaInicial.class).setup().get();
		ShadowActivity.PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
		assertEquals(Arrays.asList(Constantes.PERMISSOES), Arrays.asList(pedido.requestedPermissions));

		// A new int array is all zeros, which is PERMISSION_GRANTED, so this first answer grants
		// everything and must raise no toast.
		int[] respostas = new int[pedido.requestedPermissions.length];
		tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, respostas);
		assertNull(ShadowToast.getLatestToast());
		// Denying only the fourth permission is enough for the warning.
		respostas[3] = PackageManager.PERMISSION_DENIED;
		tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, respostas);
		assertEquals("Todas as permissões são necessárias para utilização do aplicativo", ShadowToast.getTextOfLatestToast());

		// Once granted, the home screen no longer asks.
		shadowOf(tela.getApplication()).grantPermissions(Constantes.PERMISSOES);
		tela = Robolectric.buildActivity(TelaInicial.class).setup().get();
		assertNull(shadowOf(tela).getLastRequestedPermission());
	}
}
