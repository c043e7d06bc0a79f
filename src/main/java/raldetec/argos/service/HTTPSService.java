package raldetec.argos.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import raldetec.argos.activity.ArgosActionBarActivity;
import raldetec.argos.activity.ArgosActivity;
import raldetec.argos.util.Util;

/**
 * Bound service that posts a JSON off the main thread. The reply reaches the activity's fimServico on the main
 * thread: 1 and the body when the server answered, ERRO_ENVIO and a message when the post failed.
 */
public class HTTPSService extends Service {
	private static final long ERRO_ENVIO = -1;
	private final IBinder binder = new SincronizarBinder();
	private Handler mHandler = new Handler();
	/**
	 * Only one of the two is set: the one passed to the last executarOperacao.
	 */
	private ArgosActionBarActivity activityActionBar;
	private ArgosActivity activity;
	private Thread t;

	public class SincronizarBinder extends Binder {
		public HTTPSService getService() {
			return HTTPSService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelarServico();
	}

	public void executarOperacao(ArgosActionBarActivity activity, String url, String json) {
		this.activityActionBar = activity;
		this.activity = null;
		enviar(url, json);
	}

	public void executarOperacao(ArgosActivity activity, String url, String json) {
		this.activityActionBar = null;
		this.activity = activity;
		enviar(url, json);
	}

	/**
	 * Callers also run it after the reply and when nothing was sent. A reply still on its way is dropped.
	 */
	public void cancelarServico() {
		if (t != null) {
			t.interrupt();
		}
		t = null;
	}

	private void enviar(final String url, final String json) {
		cancelarServico();
		t = new Thread() {
			public void run() {
				long status = 1;
				String retorno;
				try {
					retorno = Util.doPost(url, json, getApplicationContext());
				} catch (Exception e) {
					status = ERRO_ENVIO;
					retorno = "Erro ao enviar dados. Verifique sua conexão com a internet";
				}
				fimOperacao(this, status, retorno);
			}
		};
		t.start();
	}

	private void fimOperacao(final Thread operacao, final long status, final String retorno) {
		mHandler.post(new Runnable() {
			public void run() {
				if (operacao == t) {
					t = null;
					if (activityActionBar != null) {
						activityActionBar.fimServico(status, retorno);
					} else if (activity != null) {
						activity.fimServico(status, retorno);
					}
				}
			}
		});
	}
}
