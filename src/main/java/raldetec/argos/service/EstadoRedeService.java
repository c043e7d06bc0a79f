package raldetec.argos.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import java.util.Date;

import mob10.android.framework.util.DataUtil;

import raldetec.argos.bd.RepositorioSincronizacao;
import raldetec.argos.bd.RepositorioSincronizacaoObrigatoria;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Parametros;

/**
 * Evidence: the name (network state); its caller, TelaInicial.onResume, which sets the company and user of the
 * Sincronizacao row and starts it with no callback; Parametros.Conexao_ObrigarAtualizacaoDiaria, a connection
 * setting that is loaded and never read; RepositorioSincronizacaoObrigatoria.sincronizacaoObrigatoria, the only
 * writer of the flag TelaInicial enforces only while online. Behaviour: while online, with a company set and the
 * daily update required, a last update (ultimaAtualizacao) older than today raises the mandatory-sync flag. It
 * calls no server and stops at once.
 */
public class EstadoRedeService extends Service {
	private static String empresa;
	private static String usuario;

	/**
	 * Either value may be null when no Sincronizacao row exists; the check is then skipped.
	 */
	public static void setHost(String empresa, String usuario) {
		EstadoRedeService.empresa = empresa;
		EstadoRedeService.usuario = usuario;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			verificarAtualizacaoDiaria();
		} catch (Exception e) {
		}
		stopSelf();
		return START_NOT_STICKY;
	}

	private void verificarAtualizacaoDiaria() {
		NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (empresa == null || usuario == null || !Parametros.Conexao_ObrigarAtualizacaoDiaria
				|| networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			return;
		}
		String ultimaAtualizacao = null;
		Cursor c = RepositorioSincronizacao.instance().retornarSincronizacao("ultimaAtualizacao");
		if (c != null) {
			if (c.moveToFirst()) {
				ultimaAtualizacao = c.getString(0);
			}
			c.close();
		}
		// Stored as yyyy-MM-dd HH:mm:ss, so the text sorts before today's yyyy-MM-dd only on an earlier day.
		if ((ultimaAtualizacao == null || ultimaAtualizacao.compareTo(DataUtil.formataData(new Date(), "yyyy-MM-dd")) < 0)
				&& !RepositorioSincronizacaoObrigatoria.instance().isSincronizacaoObrigatoria()) {
			RepositorioSincronizacaoObrigatoria.instance().sincronizacaoObrigatoria();
			Constantes.sincronizacaoObrigatoria = true;
		}
	}
}
