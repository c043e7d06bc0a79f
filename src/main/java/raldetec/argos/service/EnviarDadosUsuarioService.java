/*
 * Sends the device and app details, with the stored company, user and last update time, to a web
 * endpoint when the service is created, then checks the request once per second until it succeeds
 * or about ten seconds pass. start builds the URL and hands it to GetUrl, and a Timer runs
 * verificarProgresso at a fixed rate, sharing the static flag verificando and counter tempo
 * between ticks. On success a reply containing BLOCK closes and deletes the main database and its
 * backup and shows a toast, SUSP marks the user suspended and OK lifts the suspension. A reply, a
 * timeout or an error all end in stop, which interrupts the request, cancels the timer and stops
 * the service.
 */
package raldetec.argos.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.ArquivoUtil;
import mob10.android.framework.util.DataUtil;

import raldetec.argos.bd.RepositorioSincronizacao;
import raldetec.argos.bd.RepositorioUsuarioSuspenso;
import raldetec.argos.net.GetUrl;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Util;

public class EnviarDadosUsuarioService extends Service {
	/**
	 * In milliseconds: tempo starts at 0 and grows by 1000 per tick, reaching 10000 after ten
	 * ticks, so the eleventh tick, about ten seconds after the first, stops the service if no
	 * success was seen.
	 */
	private static final int TIMEOUT_VERIFICACAO = 10000;
    private static final int INTERVALO_VERIFICACAO = 1000;
    
    private static boolean verificando;
    private static int tempo;
    private Timer timer;
    private GetUrl getUrl;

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

    /**
     * Errors are ignored so any failure path can call stop; stopSelf later leads to onDestroy,
     * which calls stop again and repeats the interrupt and cancel.
     */
    private void stop() {
    	try{
    		if(getUrl!=null)
    			getUrl.interrupt();
    		if (timer != null)
    			timer.cancel();
    		stopSelf();
    	}catch(Exception e){
    	}
    }

    
    private void start() {
    	try{
    		// The URL is built before the timer exists, so a failure here leaves getUrl and timer
    		// null and goes straight to stop.
    		enviarDadosUsuario();
    		verificando = false;
    		tempo = 0;
    		timer = new Timer();
    		timer.scheduleAtFixedRate(new TimerTask() {
    			public void run() {
    				verificarProgresso();
    			}
    		}, 0, INTERVALO_VERIFICACAO);
    	} catch(SecurityException se) {
    		stop();
    	} catch(Exception e) {
    		stop();
    	}
    }

    private void verificarProgresso() {
    	if (!verificando) {
    		verificando = true;
    		try {
    			// getUrl is null only when the request was never created, so there is nothing to
    			// wait for.
    			if (getUrl == null)
    				stop();
    			else {
    				if (getUrl.isSucesso()) {
    					String resultado = getUrl.getResultado();
    					
    					// BLOCK is tested before SUSP and OK, so a reply containing several of
    					// these words counts as BLOCK; a reply with none of them changes nothing
    					// but still stops the service.
    					if(resultado!=null && resultado.contains("BLOCK")){
    						Repositorio.fecharBD(Constantes.BD_ARGOS);
    						ArquivoUtil.excluirArquivo(Constantes.CAMINHO_BD + Constantes.BD_ARGOS);
    						ArquivoUtil.excluirArquivo(Constantes.CAMINHO_BD + Constantes.BD_ARGOS_BACKUP);
    						// The Timer's thread has no Looper, so the toast is shown from the main thread.
    						new Handler(Looper.getMainLooper()).post(new Runnable() {
    							public void run() {
    								Toast.makeText(getApplicationContext(), "Usu\u00E1rio n\u00E3o autorizado para uso do Argos", Toast.LENGTH_LONG).show();
    							}
    						});
    					}else if(resultado!=null && resultado.contains("SUSP")){
    						RepositorioUsuarioSuspenso.instance().suspenderUsuario();
    						Constantes.usuarioSuspenso = true;
    					}else if(resultado!=null && resultado.contains("OK")){
    						RepositorioUsuarioSuspenso.instance().retirarSuspensaoUsuario();
    						Constantes.usuarioSuspenso = false;
    					}
    					
    					stop();
    				} else if(tempo >= TIMEOUT_VERIFICACAO)
    					stop();
    			}
    		} catch(Exception e) {
    			stop();
    		}
    		// Cleared after the check even when stop has been called; tempo below still grows on
    		// every tick, including ticks that skip the check.
    		verificando = false;
    	}
    	tempo = tempo + INTERVALO_VERIFICACAO;
    }

    private void enviarDadosUsuario() throws SecurityException, Exception{
        final String IMEI = Util.getDeviceId(this);
        final String versaoApp = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        final String versaoAndroid = Build.VERSION.SDK_INT + "";
        final String marca = Build.BRAND;
        final String modelo = Build.MODEL;
        String empresa;
        String usuario;
        String ultimaAtualizacao;
		Cursor cursor = RepositorioSincronizacao.instance().retornarSincronizacao("empresa", "usuario", "ultimaAtualizacao");
		// With no cursor or no row these stay null and reach the URL as the text null.
		empresa = null;
		usuario = null;
		ultimaAtualizacao = null;
		if (cursor != null){
			if(cursor.moveToFirst()){
				empresa = cursor.getString(0);
				usuario = cursor.getString(1);
				ultimaAtualizacao = DataUtil.formataData(DataUtil.transformaDate(cursor.getString(2), "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
			}
			cursor.close();
		}
    	// getHost ignores its argument, so every company uses the same endpoint; sim and email
    	// always carry the literal text null, and verAndroid is the SDK number, digits only, so it
    	// is not encoded.
    	String url = "https://" + getHost(empresa) + "?emp=" + codificar(empresa) + "&usu=" + codificar(usuario) + "&verArgos=" + codificar(versaoApp) + "&verAndroid=" + versaoAndroid + "&imei=" + codificar(IMEI) + "&sim=" + null + "&marca=" + codificar(marca) + "&modelo=" + codificar(modelo) + "&email=" + null;
    	url += "&atualizacao=" + ultimaAtualizacao;
    	// In the remaining unencoded values only spaces are encoded. For example, "yyyy-MM-dd HH:mm:ss" becomes
    	// "yyyy-MM-dd%20HH:mm:ss".
    	url = url.replace(" ", "%20");
    	getUrl = new GetUrl(url, this);
    }

    private static String codificar(String valor) throws UnsupportedEncodingException {
    	// String.valueOf turns null into the text null before encoding, and URLEncoder writes
    	// spaces as +, so the replace yields %20; a real + in the input is already %2B, so only
    	// spaces are affected, e.g. Moto G becomes Moto%20G.
    	return URLEncoder.encode(String.valueOf(valor), "UTF-8").replace("+", "%20");
    }
    
    public String getHost(String empresa){
    	return Constantes.IP_DEFAULT_HTTP + "/argosws/android/usuario.asp";
    }
}
