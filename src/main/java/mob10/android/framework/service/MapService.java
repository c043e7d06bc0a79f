package mob10.android.framework.service;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mob10.android.framework.activity.GenericActivity;
import mob10.android.framework.activity.GenericListActivity;
import mob10.android.framework.activity.GenericTabActivity;

/**
 * Started service that reverse-geocodes the static latitude and longitude. It reports the list, or
 * a failure, through fimServico of the first registered activity.
 */
public class MapService extends Service {
	
	// resultados possiveis para o service
	public static final int RESULTADO_SUCESSO = 9834753;
	public static final int RESULTADO_FALHA = -495860;

	private static GenericActivity activity;
	private static GenericTabActivity tabActivity;
	private static GenericListActivity listActivity;

	/**
	 * Tempo em milisegundo que o service ficara aguardando a resposta
	 * com os endereços.
	 */
	private static int TEMPO_ESPERA = 10000;
	/**
	 * Quantidade de endereços a encontrar
	 */
	private static int QTD_ENDERECOS = 1;
	/**
	 * Latitude da localização a pesquisar
	 */
	private static double latitude;
	/**
	 * Longitude da localização a pesquisar
	 */
	private static double longitude;

	private Timer timer = new Timer();
	private Handler mHandler = new Handler();
	private boolean respondido = false;

	/**
	 * Lista de enderecos achados
	 */
	private static List<Address> enderecos = null;

	/**
	 * Seta um activity para retorno da chamada do service. O service é executado em uma thread própria, as chamadas de retorno serão 
	 * invocadas no método fimServico da activity passada como parâmetro usando a thread atual do UI.
	 * @param act Activity que para o service
	 */
	public static void setActivity(GenericActivity act) {
		activity = act;
	}

	/**
	 * Seta um activity para retorno da chamada do service. O service é executado em uma thread própria, as chamadas de retorno serão 
	 * invocadas no método fimServico da activity passada como parâmetro usando a thread atual do UI.
	 * @param act TabActivity que para o service
	 */
	public static void setTabActivity(GenericTabActivity act) {
		tabActivity = act;
	}
	
	/**
	 * Seta um ListActivity para retorno da chamada do service. O service é executado em uma thread própria, as chamadas de retorno serão 
	 * invocadas no método fimServico da activity passada como parâmetro usando a thread atual do UI.
	 * @param act ListActivity que para o service
	 */
	public static void setListActivity(GenericListActivity act) {
		listActivity = act;
	}

	/**
	 * Parâmetro que determina o tempo em milisegundo que o service ficara aguardando
	 * a resposta com os endereços.
	 * OBS: Default: TEMPO_ESPERA=10000ms
	 */
	public static void setTempoEspera(int timeOutEspera) {
		TEMPO_ESPERA = timeOutEspera;
	}
	
	/**
	 * Parâmetro que determina a quantidade de endereços a encontrar.
	 */
	public static void setQuantidadeEnderecos(int qtdEnderecos) {
		// This is passed as the maximum result count to getFromLocation.
		QTD_ENDERECOS = qtdEnderecos;
	}
	
	/**
	 * Seta a localização
	 */
	public static void setLocation(double lat, double lon) {
		// Set these before the service is created, since obterEndereco reads them when the lookup
		// runs.
		latitude = lat;
		longitude = lon;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stop();
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void start() {
		
		enderecos = null;
		// This runs on its own thread, so getFromLocation does not block the main thread. The timer, on
		// its own thread, fires after TEMPO_ESPERA ms whether or not the lookup has finished.
		new Thread(new Runnable() { public void run() {
			obterEndereco();
		}}).start();
		
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				verificarEndereco();
			}
			
		}, TEMPO_ESPERA);
	}
	
	private void obterEndereco() {

		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
				
		try {
			enderecos = geocoder.getFromLocation(latitude, longitude, QTD_ENDERECOS);
			verificarEndereco();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private synchronized void verificarEndereco() {
		
		// Cancelling stops the pending timeout once a lookup has answered, and a second cancel has
		// no effect.
		if (timer != null)
			timer.cancel();

		if (respondido)
			return;
		respondido = true;

		// A null list and an empty list both count as failure.
		if ((enderecos != null) && (enderecos.size() > 0))
			resultadoSucesso();
		else
			resultadoFalha();
	}

	private void stop() {
		
		if (timer != null)
			timer.cancel();
	}

	private void resultadoSucesso() {
		
		//executa a chamada na thread do UI
		mHandler.post(new Runnable() { public void run() {

			// enderecos is read when this runs on the UI thread, not when the result was posted.
			if (activity != null)
				activity.fimServico(RESULTADO_SUCESSO, enderecos);
			else if (tabActivity != null)
				tabActivity.fimServico(RESULTADO_SUCESSO, enderecos);
			else if (listActivity != null)
				listActivity.fimServico(RESULTADO_SUCESSO, enderecos);
		}});
	}

	private void resultadoFalha() {
		
		//executa a chamada na thread do UI
		mHandler.post(new Runnable() { public void run() {

			if (activity != null)
				activity.fimServico(RESULTADO_FALHA);
			else if (tabActivity != null)
				tabActivity.fimServico(RESULTADO_FALHA);
			else if (listActivity != null)
				listActivity.fimServico(RESULTADO_FALHA);
		}});
	}
}
