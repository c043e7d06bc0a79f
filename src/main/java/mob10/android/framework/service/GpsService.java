package mob10.android.framework.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import mob10.android.framework.activity.GenericActivity;
import mob10.android.framework.activity.GenericListActivity;
import mob10.android.framework.activity.GenericTabActivity;
import mob10.android.framework.util.DataUtil;

/**
 * Started service that looks up one location and reports it, or a failure, through fimServico.
 */
public class GpsService extends Service {
	
	// resultados possiveis para o service
	public static final long RESULTADO_SUCESSO = 118732L;
	public static final long RESULTADO_FALHA = -128371L;

	/**
	 * These are static, so all instances share them. Results go only to the first non-null in the
	 * order activity, tabActivity, listActivity.
	 */
	private static GenericActivity activity;
	private static GenericTabActivity tabActivity;
	private static GenericListActivity listActivity;

	/**
	 * Tempo em milisegundo que a função de localização ficara aguardando uma
	 * resposta de localização por GPS/DataConnection.
	 */
	private static int TEMPO_ESPERA = 10000;

	private Timer timer = new Timer();
	private Handler mHandler = new Handler();
	private boolean localizacaoVerificada = false;

	private LocationManager lm;
	private boolean gpsHabilitado = false;
	private boolean redeHabilitada = false;

	// tempo limite em minutos em que aceitara a última localização se for recuperada do
	// device-cache
	private static int TEMPO_LIMITE = 30;

	/**
	 * Seta um activity para retorno da chamada do service. O service é executado
	 * em uma thread própria, as chamadas de retorno serão
	 * invocadas no método fimServico da activity passada como parâmetro usando
	 * a thread atual do UI.
	 * 
	 * @param act Activity que para o service
	 */
	public static void setActivity(GenericActivity act) {
		activity = act;
	}

	/**
	 * Seta um activity para retorno da chamada do service. O service é executado
	 * em uma thread própria, as chamadas de retorno serão
	 * invocadas no método fimServico da activity passada como parâmetro usando
	 * a thread atual do UI.
	 * 
	 * @param act TabActivity que para o service
	 */
	public static void setTabActivity(GenericTabActivity act) {
		tabActivity = act;
	}
	
	/**
	 * Seta um ListActivity para retorno da chamada do service. O service é executado
	 * em uma thread própria, as chamadas de retorno serão
	 * invocadas no método fimServico da activity passada como parâmetro usando
	 * a thread atual do UI.
	 * 
	 * @param act ListActivity que para o service
	 */
	public static void setListActivity(GenericListActivity act) {
		listActivity = act;
	}

	/**
	 * Parâmetro que determina o tempo em milisegundo que a função de localização ficara
	 * aguardando uma resposta de localização.
	 * OBS: Default: TEMPO_ESPERA=10000ms
	 */
	public static void setTempoEspera(int timeOutEspera) {
		// This is read when start schedules the timeout, so it must be set before the service is
		// created.
		TEMPO_ESPERA = timeOutEspera;
	}
	
	/**
	 * Parâmetro que determina o tempo limite em minutos em que aceitara
	 * a última localização caso o GPS/NETWORK não forneça uma localização
	 * durante o tempo limite de TEMPO_ESPERA.
	 * Por exemplo: definir TEMPO_LIMITE=30min (default) irá verificar se a última 
	 * localização foi registrada no máximo 30min atrás.
	 */
	public static void setTempoLimiteUltimaLocalizacao(int tempoLimite) {
		TEMPO_LIMITE = tempoLimite;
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

		// One of the setters must be called before the service starts. The LocationManager comes
		// from the first non-null of activity, tabActivity and listActivity.
		if (lm == null) {
			if (activity != null)
				lm = (LocationManager) activity
						.getSystemService(Context.LOCATION_SERVICE);
			else if (tabActivity != null)
				lm = (LocationManager) tabActivity
						.getSystemService(Context.LOCATION_SERVICE);
			else if (listActivity != null)
				lm = (LocationManager) listActivity
						.getSystemService(Context.LOCATION_SERVICE);
		}
		
		// If a provider check throws, its flag stays false and that provider is skipped.
		try {
			gpsHabilitado = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e){}
		
		try {
			redeHabilitada = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e){}
		
		// se o GPS/Rede estiver habilitado o callback sera realizado apos a
		// definicao do listener para localizacao ser parado
		if ((gpsHabilitado) || (redeHabilitada)) {

			// A zero interval and distance ask for every update, and the first fix from either
			// provider ends the wait.
			if (gpsHabilitado)
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
						localizacaoListenerGps);

			
			if (redeHabilitada)
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
						localizacaoListenerNetwork);

			// This is a one-shot timeout. After TEMPO_ESPERA ms (default 10000) without a fix, the
			// last known location is checked instead.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					
					// Tempo esgotado: retorna a última Localização conhecida
					// se ela estiver dentro de TEMPO_LIMITE, senão
					// cancela com resultadoFalha()
					verificarUltimaLocalizacao();
				}

			}, TEMPO_ESPERA);

		} else {
			// GPS nao habilitado, nem Network então falha
			resultadoFalha();
		}
	}

	private void stop() {
		
		if (timer != null)
			timer.cancel();
		lm.removeUpdates(localizacaoListenerGps);		
		lm.removeUpdates(localizacaoListenerNetwork);		
	}

	/**
	 * Listeners are removed first so that no later fix reports again. Even after a live fix, the
	 * value checked comes from getLastKnownLocation, not from the listener's argument.
	 */
	private void verificarUltimaLocalizacao() {
	
		synchronized (this) {
			if (localizacaoVerificada)
				return;
			localizacaoVerificada = true;
		}

		// Retornará se a Localização for válida, isto é, até no máximo TEMPO_LIMITE min
		lm.removeUpdates(localizacaoListenerGps);
		lm.removeUpdates(localizacaoListenerNetwork);
		
		Location localizacaoGps = null;
		Location localizacaoNetwork = null;
		
		if (gpsHabilitado)
			localizacaoGps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		if (redeHabilitada)
			localizacaoNetwork = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	
		// The newer fix by getTime wins, and equal times go to the network fix.
		if (localizacaoGps != null && localizacaoNetwork != null) {
			
			// pega a Localização mais recente entre `Gps`ou `Network` 
			if (localizacaoGps.getTime() > localizacaoNetwork.getTime())
				verificarTempoLocalizacao(localizacaoGps);
			else
				verificarTempoLocalizacao(localizacaoNetwork);
				
		// retorna o Localização que não for NULL
		} else if (localizacaoGps != null)
			verificarTempoLocalizacao(localizacaoGps);
		else if (localizacaoNetwork != null)
			verificarTempoLocalizacao(localizacaoNetwork);
		else
			resultadoFalha();
	}
	
	/**
	 * Verifica se o ultimo Localizacao realizado é valido verificando seu tempo com o TEMPO_LIMITE
	 */
	private void verificarTempoLocalizacao(Location location) {
		
		long diffTempo = DataUtil.diferencaEmMinutos(new Date(location
				.getTime()), new Date());

		// A difference equal to TEMPO_LIMITE still passes. With 30, a fix 30 minutes old is
		// accepted.
		if (diffTempo <= TEMPO_LIMITE)
			resultadoSucesso(location);
		else
			resultadoFalha();
	}

	LocationListener localizacaoListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			
			// GPS localizou: cancele o timer
			timer.cancel();
			// verificar validade do tempo da Localização
			verificarUltimaLocalizacao();
		}
		public void onProviderEnabled(String provider) {
		}
		public void onProviderDisabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}		
	};
	
	/**
	 * LISTENER PARA Localização Network
	 */
	LocationListener localizacaoListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			
			// Network localizou: cancele o timer
			timer.cancel();
			// verificar validade do tempo da Localização
			verificarUltimaLocalizacao();
		}
		public void onProviderEnabled(String provider) {
		}
		public void onProviderDisabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}		
	};

	/**
	 * mHandler was created with the service on the main thread, so fimServico runs on the UI
	 * thread even when this is reached from the Timer thread.
	 */
	private void resultadoSucesso(final Location location) {
		
		//executa a chamada na thread do UI
		mHandler.post(new Runnable() { public void run() {
			
			if (activity != null)
				activity.fimServico(RESULTADO_SUCESSO, location);
			else if (tabActivity != null)
				tabActivity.fimServico(RESULTADO_SUCESSO, location);
			else if (listActivity != null)
				listActivity.fimServico(RESULTADO_SUCESSO, location);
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
