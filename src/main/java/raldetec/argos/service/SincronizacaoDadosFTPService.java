/*
 * Runs as an Android Service that syncs the app's local SQLite files with an FTP server, or
 * downloads a whole new base, depending on a static flag read in onCreate. Callers set the static
 * configuration (setDados, setActivity, setSincronizarTudo, setProgressBar) before the service
 * starts. For a full sync it zips a trimmed copy of the orders database, hands the transfer to
 * SincronizarDadosFTP and then polls it every 200 ms from a Timer thread. Once transfers finish,
 * it validates and swaps in the received files. Results go back through a Handler to the activity
 * via fimServico: 1 when both directions succeed, 2 when only sending does, 3 when only receiving
 * does, 4 when neither does, and 11 on error.
 */
package raldetec.argos.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.ArquivoUtil;

import raldetec.argos.activity.ArgosActionBarActivity;
import raldetec.argos.bd.RepositorioFornecedor;
import raldetec.argos.bd.RepositorioInicializacao;
import raldetec.argos.bd.RepositorioOperacoesPedido;
import raldetec.argos.bd.RepositorioProduto;
import raldetec.argos.bd.RepositorioSincronizacao;
import raldetec.argos.bd.RepositorioSincronizacaoObrigatoria;
import raldetec.argos.bd.RepositorioVendedor;
import raldetec.argos.net.SincronizarDadosFTP;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Notificacao;

public class SincronizacaoDadosFTPService extends Service {
	
	/**
	 * Target of every posted message and result; when it is null, each posted runnable calls stop
	 * instead.
	 */
	private static ArgosActionBarActivity activityPrincipal;
	public static final long ERRO_SINCRONIZACAO = 221301122;
	public static final long AVISO_SINCRONIZACAO = 0;
	/**
	 * Posted to the activity on every tick once tempo reaches 10000 ms.
	 */
	public static final long DESBLOQUEAR_CANCELAR = 239864238;
	/**
	 * Poll period in milliseconds; it is also the amount tempo grows on each tick.
	 */
	private static final int INTERVALO_VERIFICACAO = 200;
	private SincronizarDadosFTP ed;
	private Timer timer; 
	/**
	 * Each fim flag turns true once its direction has been handled, and the matching confirmacao
	 * flag holds that outcome. start presets both to true for a skipped direction, so it counts as
	 * finished and successful.
	 */
	private boolean fimRecebimento;
	private boolean fimEnvio;
	private boolean confirmacaoEnvioOK;
	private boolean confirmacaoRecebimentoOK;
	/**
	 * Set to false while a received base or sent orders are being applied locally, and back to
	 * true afterwards.
	 */
	public static boolean CANCELAVEL = true;
	/**
	 * Re-entry guard for the poll methods; while it is set, a tick only advances tempo.
	 */
	private boolean verificando;
	private Handler mHandler = new Handler();
	/**
	 * Limit in milliseconds; it is compared with tempo and divided by 1000 for the timeout
	 * message.
	 */
	private static int TEMPO_MAXIMO;
	private static String enderecoServidor;
	private static String senhaFTP;
	private static String usuarioFTP;
	/**
	 * Elapsed milliseconds since the transfer started; reset to 0 when the timer is created.
	 */
	private static int tempo;
	private static boolean fazerBackup;
	private static boolean receberBackup;
	private static boolean METODO_PASSIVO;
	private static boolean SERVICO_SINCRONIZACAO;
	private static boolean naoEnviar;
	private static boolean naoReceber;
	/**
	 * Queue filled through addMensagem and drained in order on each tick, one mostrarLog per
	 * entry.
	 */
	private static ArrayList<String> mensagensSincronizacao;
	/**
	 * Set to false by trataDownloadNovaBase while it swaps files, so the download poll leaves
	 * queued messages in place until it is true again.
	 */
	private static boolean apresentarMensagensSincronizacao; 

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs only when the service is created, so the static settings must already be
		// in place at that point.
		try {
			mensagensSincronizacao = new ArrayList<String>();
			apresentarMensagensSincronizacao = true;
			if (SERVICO_SINCRONIZACAO) {
				start();
			} else {
				startDownloadNovaBase();
			}
		} catch (Exception e) {
			mostrarLog("Erro na sincronização. Favor fechar e abrir o aplicativo.");
			erroSincronizacao();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();  
		// Cancels polling, interrupts the transfer and removes the zip files when the service goes
		// away.
		stop();
	} 

	/**
	 * Deletes the old backups first, then copies the current main and orders databases over them.
	 */
	private void backupBases() {
		mostrarLog("Realizando backup das bases...");
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosBackup.db3");
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/PedidosBackup.db3");
		ArquivoUtil.copiaArquivo("/data/data/raldetec.argos/databases/Argos.db3", "/data/data/raldetec.argos/databases/ArgosBackup.db3");
		ArquivoUtil.copiaArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.db3", "/data/data/raldetec.argos/databases/PedidosBackup.db3");
	}
	
	/**
	 * tempoMaximo is in milliseconds. All values are static, so they apply to the next service
	 * instance that runs start or startDownloadNovaBase.
	 */
	public static void setDados(int tempoMaximo, String servidor, String usuario, String senha, boolean metodoPassivo, boolean naoEnviar, boolean naoReceber,
				boolean fazerBackup, boolean receberBackup) {
		TEMPO_MAXIMO = tempoMaximo;
		SincronizacaoDadosFTPService.enderecoServidor = servidor;
		SincronizacaoDadosFTPService.senhaFTP = senha;
		SincronizacaoDadosFTPService.usuarioFTP = usuario;
		SincronizacaoDadosFTPService.fazerBackup = fazerBackup;
		SincronizacaoDadosFTPService.receberBackup = receberBackup;
		METODO_PASSIVO = metodoPassivo;
		SincronizacaoDadosFTPService.naoEnviar = naoEnviar;
		SincronizacaoDadosFTPService.naoReceber = naoReceber;
	}
	
	public static void setActivity(ArgosActionBarActivity activity) {
		activityPrincipal = activity;
	}
	
	public static void setSincronizarTudo(boolean sincronizarTudo){
		SincronizacaoDadosFTPService.SERVICO_SINCRONIZACAO = sincronizarTudo;
	}
	
	public static void setProgressBar(ProgressBar progressBar) {
		SincronizarDadosFTP.setProgressBar(progressBar); 
	}
	
	/**
	 * Called from many paths, sometimes more than once and possibly before a timer or transfer
	 * exists. The null checks keep it harmless in those cases, and the file deletions are repeated
	 * each time.
	 */
	private void stop() {
		if (timer != null){
			timer.cancel();
		}
		if (ed != null){
			ed.interrupt();
		}
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.zip");
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.zip");
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/Argos.zip");    
	}
	
	/**
	 * Posting to the Handler makes fimServico run on the Handler's thread instead of the Timer
	 * thread that usually calls this method.
	 */
	private void fimSincronizacao(final int resultado) {
		if (mHandler == null){
			mHandler = new Handler();
		}
		mHandler.post(new Runnable() {    
			public void run() {  
				if (activityPrincipal != null){   
					activityPrincipal.fimServico(resultado);   
				} else{
					stop();
				}
			}

		}); 
	}

	/**
	 * Reports the fixed code 11 to fimServico. Without an activity, it stops the service's work
	 * instead.
	 */
	private void erroSincronizacao() {
		if (mHandler == null){
			mHandler = new Handler();
		}
		mHandler.post(new Runnable() {  
			public void run() {  
				if (activityPrincipal != null){    
					activityPrincipal.fimServico(11L);   
				} else{
					stop();
				}
			}

		}); 
	}

	public void addMensagem(String msg) {
		mensagensSincronizacao.add(msg);
	}
	
	/**
	 * Posts an AVISO_SINCRONIZACAO message to the activity. mostrarErro below does the same but
	 * with ERRO_SINCRONIZACAO.
	 */
	private void mostrarLog(final String msg) {
		if (mHandler == null){
			mHandler = new Handler();
		}
		mHandler.post(new Runnable() {    
			public void run() {  
				if (activityPrincipal != null){   
					activityPrincipal.avisarActivity(AVISO_SINCRONIZACAO, msg);
				} else{
					stop();
				}
			}

		}); 
	}

	private void mostrarErro(final String msg) {
		if (mHandler == null){
			mHandler = new Handler();
		}
		mHandler.post(new Runnable() {    
			public void run() {  
				if (activityPrincipal != null){  
					activityPrincipal.avisarActivity(ERRO_SINCRONIZACAO, msg);
				} else{
					stop();
				}
			}

		}); 
	}
	
	/**
	 * Remaining seconds, truncated. For example, with TEMPO_MAXIMO 60000 and tempo 15200, the
	 * result is 44800 / 1000 = 44. It becomes negative once tempo passes the limit.
	 */
	public static int tempoRestante(){
		return (TEMPO_MAXIMO - tempo) / 1000;  
	}

	private void start() {
		CANCELAVEL = true;
		verificando = false;
		// A skipped direction is marked as done and successful, so the end-of-sync check does not
		// wait for it.
		if (naoEnviar){
			fimEnvio = true;
			confirmacaoEnvioOK = true;   
		} else {
			fimEnvio = false;
			confirmacaoEnvioOK = false;
		}
		if (naoReceber){
			fimRecebimento = true;
			confirmacaoRecebimentoOK = true;    
		} else {
			fimRecebimento = false;
			confirmacaoRecebimentoOK = false;
		}
		// With nothing to send or receive, it reports result 1 without touching the server or any
		// files.
		if (naoEnviar && naoReceber){
			mostrarLog("Não existem dados para sincronização!");
			fimSincronizacao(1);
		} else{
			mostrarLog("Preparando base para envio...");
			try {
				// The backup is taken before prepararBases alters any files. Any exception here,
				// or a false result, is reported as an error.
				backupBases();
				boolean sucesso = prepararBases();
				if (sucesso){
					// The negated flags tell the transfer which directions to run; receberBackup
					// is passed through.
					ed = new SincronizarDadosFTP(TEMPO_MAXIMO, enderecoServidor, usuarioFTP, senhaFTP, METODO_PASSIVO, !naoEnviar, !naoReceber,
							this, receberBackup);    
					tempo = 0;

					/*scheduleAtFixedRate(TimerTask task, long delay, long period) - 
					 * delay - delay in milliseconds before task is to be executed. period - 
					 * time in milliseconds between successive task executions.*/
					timer = new Timer();  
					// The first check runs after 200 ms and then every 200 ms until stop cancels
					// the timer.
					timer.scheduleAtFixedRate(new TimerTask() {    
						@Override   
						public void run() {  
							verificarProgresso();
						} 
					}, INTERVALO_VERIFICACAO, INTERVALO_VERIFICACAO);
				} else{
					mostrarLog("Erro na sincronização. Verifique se existe espaço disponível na memória do aparelho.");
					erroSincronizacao();
				}
			} catch (Exception e) {
				mostrarLog("Erro na sincronização. Verifique se existe espaço disponível na memória do aparelho.");
				erroSincronizacao();
			}
		}
	}

	/**
	 * Works on a temporary copy, so the live orders database is never altered for sending. It
	 * returns false if the copy or the zip fails, and the temporary file is removed after zipping.
	 */
	private boolean prepararBases() { 
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosPedidosTemp.db3");
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.zip");
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.zip");
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosTemp.db3");
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/Argos.zip");
		boolean sucesso = ArquivoUtil.copiaArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.db3", "/data/data/raldetec.argos/databases/ArgosPedidosTemp.db3");
		if (sucesso){
			// Opened with version 6, the same version used for the live orders database elsewhere
			// in this class.
			Repositorio.criarAbrirBD(this, "ArgosPedidosTemp.db3", 6);
			try {
				// fazerBackup keeps the orders by copying them to the history table inside the
				// copy. Otherwise the copy drops its pending data and gains the agenda table
				// before it is shrunk.
				if (fazerBackup){ 
					//Copia os pedidos para o histórico.
					RepositorioSincronizacao.instance().copiarPedidosParaHistorico("ArgosPedidosTemp.db3");
				} else{
					//Exclui os dados para envio e cria a tabela de agenda.
					RepositorioSincronizacao.instance().excluirDadosParaEnvio("ArgosPedidosTemp.db3");
					RepositorioSincronizacao.instance().criarTabelaAgenda("ArgosPedidosTemp.db3");
				}
				Repositorio.shrink("ArgosPedidosTemp.db3");
			} finally {
				Repositorio.fecharBD("ArgosPedidosTemp.db3");
			}
			sucesso = ArquivoUtil.zipUnicoArquivo("/data/data/raldetec.argos/databases/ArgosPedidosTemp.db3", "/data/data/raldetec.argos/databases/ArgosPedidos.zip"); 
			ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosPedidosTemp.db3");
		}    
		return sucesso;   
	} 

	/**
	 * Runs on the Timer thread. It drains messages, handles each direction once, and then ends the
	 * session on completion, on a transfer that gave up, or on timeout.
	 */
	private void verificarProgresso() {
		if (!verificando){
			verificando = true;   
			while (mensagensSincronizacao.size() > 0)
			{
				mostrarLog(mensagensSincronizacao.remove(0));
			}  
			// From 10000 ms onward, that is after 50 ticks, the activity is told that cancelling
			// may be unblocked; this repeats on every later tick.
			if (tempo >= 10000){
				if (mHandler == null){
					mHandler = new Handler();
				}
				mHandler.post(new Runnable() {    
					public void run() {  
						if (activityPrincipal != null){  
							activityPrincipal.avisarActivity(DESBLOQUEAR_CANCELAR);
						} else{
							stop();
						}
					}  

				}); 
			}

			// The !fimEnvio check makes sure sent orders are moved to history only once, and only
			// when the server confirmed receipt.
			if (ed.isEnviado() && !fimEnvio){
				CANCELAVEL = false;
				confirmacaoEnvioOK = ed.isConfirmacaoEnvioOK();
				if (confirmacaoEnvioOK){
					trataBasePedidos();
				}
				fimEnvio = true;
				CANCELAVEL = true;
			}
			// Handled once. A normal receive validates and swaps the main base and then confirms
			// it to the transfer. A backup receive replaces the orders database instead.
			if (ed.isRecebido() && !fimRecebimento){
				CANCELAVEL = false;
				if (!receberBackup){
					confirmacaoRecebimentoOK = trataBaseArgos();
					if (ed != null){
						if (confirmacaoRecebimentoOK){
							ed.confirmarBaseRecebida();
						}                         
					}
				} else{
					confirmacaoRecebimentoOK = trataBackupPedidos();
				}
				fimRecebimento = true;
				CANCELAVEL = true;    
			} 
			// Maps the two outcomes to the result code. For example, sending confirmed but the
			// received base rejected gives 2.
			if (fimEnvio && fimRecebimento){
				stop();
				mostrarLog("Sincronização finalizada!");  
				if (confirmacaoEnvioOK && confirmacaoRecebimentoOK){
					fimSincronizacao(1);
				} else if (confirmacaoEnvioOK){
					fimSincronizacao(2);
				} else if (confirmacaoRecebimentoOK){
					fimSincronizacao(3);
				} else{
					fimSincronizacao(4);  
				}  
			} else{
				// When the transfer has given up (TENTAR_SINCRONIZAR is false), the session ends
				// with 4 whatever partial progress exists.
				if (!SincronizarDadosFTP.TENTAR_SINCRONIZAR){
					stop();
					fimSincronizacao(4);
				} else{
					// Strictly greater than the limit. With TEMPO_MAXIMO 60000, this first fires
					// at tempo 60200. The result then reports whichever direction had already
					// finished successfully.
					if (tempo > TEMPO_MAXIMO){
						stop();
						mostrarLog("Tempo máximo esgotado: " + (TEMPO_MAXIMO / 1000) + " segundos");

						if (fimEnvio && confirmacaoEnvioOK){
							fimSincronizacao(2);
						} else if (fimRecebimento && confirmacaoRecebimentoOK){
							fimSincronizacao(3);
						} else{
							fimSincronizacao(4);
						}
					} 
				}
			}
			verificando = false;    
		}    
		// Advances even on skipped ticks, so a slow tick still counts toward the timeout.
		tempo = tempo + INTERVALO_VERIFICACAO;
	} 

	/**
	 * Acts on the live orders database once the server has confirmed the upload: it moves sent
	 * orders to history, deletes the latest orders and shrinks the file.
	 */
	private void trataBasePedidos() {
		mostrarLog("Transferindo pedidos para o histórico...");
		RepositorioSincronizacao.instance().moverPedidosEnviadosHistorico();
		RepositorioSincronizacao.instance().excluirUltimosPedidos();
		Repositorio.shrink("ArgosPedidos.db3");
	}  


	/**
	 * Expects the received orders file to be at ArgosPedidosTemp.db3. If the file is absent, the
	 * result is false. The zip and the temporary file are deleted in every case.
	 */
	private boolean trataBackupPedidos() {
		boolean sucesso = false;
		File arquivo = new File("/data/data/raldetec.argos/databases/ArgosPedidosTemp.db3");
		if (arquivo.exists()){ 
			try {
				mostrarLog("Ajustando consistência dos pedidos...");
				Repositorio.criarAbrirBD(this, "ArgosPedidosTemp.db3", 6);
				try {
					RepositorioInicializacao.instance().executarScriptsAjusteBasePedidos("ArgosPedidosTemp.db3");
				} finally {
					Repositorio.fecharBD("ArgosPedidosTemp.db3");
				}
				// The live orders database is closed before its file is deleted and replaced, then
				// reopened under the same name before prices are updated.
				Repositorio.fecharBD("ArgosPedidos.db3");
				ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.db3");
				ArquivoUtil.renomearArquivo("/data/data/raldetec.argos/databases/ArgosPedidosTemp.db3", "/data/data/raldetec.argos/databases/ArgosPedidos.db3");
				Repositorio.criarAbrirBD(this, "ArgosPedidos.db3", 6);
				RepositorioOperacoesPedido.instance().atualizarPrecosPedidos();
				sucesso = true;
			} catch (Exception e) {
				sucesso = false;
			}
		}   
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.zip");
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosPedidosTemp.db3");
		return sucesso;
	}

	/**
	 * Validates the received main base and, if it is valid, swaps it in. The mandatory-sync flag
	 * and the new-table notification are cleared whenever the received file exists, even when the
	 * base is rejected.
	 */
	private boolean trataBaseArgos() {
		File arquivo = new File("/data/data/raldetec.argos/databases/ArgosTemp.db3");
		boolean novaBaseValida = false;
		if (arquivo.exists()){   
			mostrarLog("Atualizando cadastro...");  
			// The favourite suppliers for slots 1 to 3 are read from the current base before it is
			// replaced. If reading fails, the lists stay null and are still passed on.
			List<String> listaFornecedor1 = null;
			List<String> listaFornecedor2 = null;
			List<String> listaFornecedor3 = null;
			try {
				listaFornecedor1 = RepositorioFornecedor.instance().listarFornecedoresFavoritos(1);
				listaFornecedor2 = RepositorioFornecedor.instance().listarFornecedoresFavoritos(2);
				listaFornecedor3 = RepositorioFornecedor.instance().listarFornecedoresFavoritos(3);
			} catch (Exception e){      
			}
			try {
				Repositorio.criarAbrirBD(this, "ArgosTemp.db3", 1);
				RepositorioInicializacao.instance().executarScriptsAjusteBaseArgos("ArgosTemp.db3");
				String msgErro = RepositorioInicializacao.instance().inicializacao("ArgosTemp.db3", this.getApplicationContext(), false);
				if (msgErro != null && msgErro.length() > 0){
					mostrarErro(msgErro);
				}
				// Checks run in order: seller, then products, then prices. The first one that
				// fails rejects the base and shows both an error and a log line.
				if (!RepositorioVendedor.instance().existeVendedorValido("ArgosTemp.db3")){
					mostrarErro("Base inválida: não existe vendedor!");
					mostrarLog("Base inválida: não existe vendedor!");
				} else {
					if (!RepositorioProduto.instance().existeProduto("ArgosTemp.db3")){
						mostrarErro("Base inválida: não existem produtos!");
						mostrarLog("Base inválida: não existem produtos!");
					} else{
						if (!RepositorioProduto.instance().existePreco("ArgosTemp.db3")){
							mostrarErro("Base inválida: não existem preços!");
							mostrarLog("Base inválida: não existem preços!"); 
						} else{ 
							novaBaseValida = true;
						}
					}
				}
				if (novaBaseValida){
					// Carries the saved favourites and the order statuses into the new base before
					// the files are swapped.
					RepositorioFornecedor.instance().atualizarFornecedoresFavoritos("ArgosTemp.db3", listaFornecedor1, "1");
					RepositorioFornecedor.instance().atualizarFornecedoresFavoritos("ArgosTemp.db3", listaFornecedor2, "2");
					RepositorioFornecedor.instance().atualizarFornecedoresFavoritos("ArgosTemp.db3", listaFornecedor3, "3");
					RepositorioSincronizacao.instance().transferirStatusPedidos("ArgosTemp.db3");    
					Repositorio.fecharBD("ArgosTemp.db3");
					// The current base is closed, deleted and replaced by the renamed temporary
					// file, then reopened with version 1.
					Repositorio.fecharBD("Argos.db3");
					ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/Argos.db3");
					ArquivoUtil.renomearArquivo("/data/data/raldetec.argos/databases/ArgosTemp.db3", "/data/data/raldetec.argos/databases/Argos.db3");
					Repositorio.criarAbrirBD(this, "Argos.db3", 1);
					RepositorioOperacoesPedido.instance().atualizarPrecosPedidos();
				} else {
					Repositorio.fecharBD("ArgosTemp.db3");
				}
			} catch (Exception e) {
				// Any exception rejects the base. The code then still clears the mandatory-sync
				// flag and deletes the files.
				e.printStackTrace();          
				novaBaseValida = false;
			}
			RepositorioSincronizacaoObrigatoria.instance().retirarSincronizacaoObrigatoria();
			Notificacao.cancelaNotificacaoNovaTabela(this.getApplicationContext());
		}     
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/Argos.zip");
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosTemp.db3");
		return novaBaseValida;
	}

	/**
	 * Receives a new main base only: the transfer is built with sending off and receiving on. On
	 * first access there is nothing to back up, so the backup is skipped.
	 */
	private void startDownloadNovaBase() {
		CANCELAVEL = true;
		verificando = false;
		mensagensSincronizacao = new ArrayList<String>();
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/Argos.zip");

		if (naoReceber){
			// If receiving is disabled, the session ends at once with result 4.
			mostrarLog("Não existem dados para recebimento!");
			fimSincronizacao(4);
		} else{
			if (!Constantes.primeiroAcessoApp){
				backupBases();  
			}
			ed = new SincronizarDadosFTP(TEMPO_MAXIMO, enderecoServidor, usuarioFTP, senhaFTP, METODO_PASSIVO, false, true, this, false);    
			tempo = 0;

			/*scheduleAtFixedRate(TimerTask task, long delay, long period) - 
			 * delay - delay in milliseconds before task is to be executed. period - 
			 * time in milliseconds between successive task executions.*/
			timer = new Timer();  
			timer.scheduleAtFixedRate(new TimerTask() {    
				@Override   
				public void run() {  
					verificarProgressoDownloadNovaBase();
				} 
			}, INTERVALO_VERIFICACAO, INTERVALO_VERIFICACAO);
		}
	}
	
	/**
	 * Same polling pattern as verificarProgresso, but with one direction. The first tick that sees
	 * a received base either applies it or fails, and stop then cancels the timer.
	 */
	private void verificarProgressoDownloadNovaBase() {
		if (!verificando){
			verificando = true;
			// Draining pauses while apresentarMensagensSincronizacao is false.
			while(mensagensSincronizacao.size() > 0 && apresentarMensagensSincronizacao)
			{
				mostrarLog(mensagensSincronizacao.get(0));
				mensagensSincronizacao.remove(0);
			}
			if (ed.isRecebido()){
				CANCELAVEL = false;
				mostrarLog("Adicionando novo cadastro...");
				boolean sucesso;
				try {
					// Any exception while applying the base is turned into a failure and reported
					// as result 4.
					sucesso = trataDownloadNovaBase();
				} catch (Exception e) {
					sucesso = false;
				}
				if (sucesso){
					if (ed != null){
						ed.confirmarBaseRecebida(); 
					}
					stop();
					// Cleared only after success, so later downloads take a backup and archive the
					// previous base instead of overwriting it.
					Constantes.primeiroAcessoApp = false;
					mostrarLog("Novo cadastro adicionado com sucesso!");  
					fimSincronizacao(1);
				} else{
					stop();
					mostrarLog("Falha ao adicionar novo cadastro");
					fimSincronizacao(4);
				}
				CANCELAVEL = true;    
			} else{ 
				if (!SincronizarDadosFTP.TENTAR_SINCRONIZAR){
					stop();
					fimSincronizacao(4);
				} else{
					if (tempo > TEMPO_MAXIMO){
						stop();
						mostrarLog("Tempo máximo esgotado: " + (TEMPO_MAXIMO / 1000) + " segundos");
						fimSincronizacao(4);
					} 
				}
			}
			verificando = false;
		}    
		tempo = tempo + INTERVALO_VERIFICACAO;
	}

	/**
	 * Validates ArgosTemp.db3 and returns false if it is missing or invalid. Exceptions are not
	 * caught here; they propagate to the caller.
	 */
	private boolean trataDownloadNovaBase() {
		boolean novaBaseValida = false;
		ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/Argos.zip");  
		File arquivo = new File("/data/data/raldetec.argos/databases/ArgosTemp.db3");
		if (arquivo.exists()){
			Repositorio.criarAbrirBD(this, "ArgosTemp.db3", 1);
			RepositorioInicializacao.instance().executarScriptsAjusteBaseArgos("ArgosTemp.db3");
			String msgErro = RepositorioInicializacao.instance().inicializacao("ArgosTemp.db3", this.getApplicationContext(), false);
			if (msgErro != null && msgErro.length() > 0){
				mostrarErro(msgErro);
			}
			// Each rejected check closes the temporary database before reporting. A valid base is
			// closed just before the swap.
			if (!RepositorioVendedor.instance().existeVendedorValido("ArgosTemp.db3")){
				Repositorio.fecharBD("ArgosTemp.db3");
				mostrarErro("Base inválida: não existe vendedor!");
				mostrarLog("Base inválida: não existe vendedor!"); 
			} else {
				if (!RepositorioProduto.instance().existeProduto("ArgosTemp.db3")){
					Repositorio.fecharBD("ArgosTemp.db3");
					mostrarErro("Base inválida: não existem produtos!");
					mostrarLog("Base inválida: não existem produtos!");
				} else{
					if (!RepositorioProduto.instance().existePreco("ArgosTemp.db3")){
						Repositorio.fecharBD("ArgosTemp.db3");
						mostrarErro("Base inválida: não existem preços!");
						mostrarLog("Base inválida: não existem preços!"); 
					} else{ 
						novaBaseValida = true;
					}
				}
			}
			if (novaBaseValida){  
				Repositorio.fecharBD("ArgosTemp.db3");
				// On first access, the existing main base is simply deleted and replaced.
				if (Constantes.primeiroAcessoApp){
					Repositorio.fecharBD("Argos.db3");    
					ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/Argos.db3"); 
					ArquivoUtil.renomearArquivo("/data/data/raldetec.argos/databases/ArgosTemp.db3", "/data/data/raldetec.argos/databases/Argos.db3");
					Repositorio.criarAbrirBD(this, "Argos.db3", 1);
				} else {
					// Company and user are read from Argos.db3 before it is closed, because they
					// name the archives. For example, company E1 and user U1 give E1_U1_Argos.db3
					// and E1_U1_ArgosPedidos.db3.
					String empresa = RepositorioSincronizacao.instance().retornarEmpresa("Argos.db3");
					String usuario = RepositorioSincronizacao.instance().retornarUsuario("Argos.db3"); 
					Repositorio.fecharBD("Argos.db3");
					ArquivoUtil.renomearArquivo("/data/data/raldetec.argos/databases/Argos.db3", "/data/data/raldetec.argos/databases/" + empresa + "_" + usuario + "_Argos.db3");
					ArquivoUtil.renomearArquivo("/data/data/raldetec.argos/databases/ArgosTemp.db3", "/data/data/raldetec.argos/databases/Argos.db3");
					Repositorio.criarAbrirBD(this, "Argos.db3", 1);
					apresentarMensagensSincronizacao = false;
					Repositorio.fecharBD("ArgosPedidos.db3");
					ArquivoUtil.renomearArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.db3", "/data/data/raldetec.argos/databases/" + empresa + "_" + usuario + "_ArgosPedidos.db3");
					// After the old orders are archived, a fresh orders database is copied from
					// PedidosInicial.db3, opened with version 6 and adjusted by the pedidos
					// scripts.
					ArquivoUtil.copiaArquivo("/data/data/raldetec.argos/databases/PedidosInicial.db3", "/data/data/raldetec.argos/databases/ArgosPedidos.db3");
					Repositorio.criarAbrirBD(this, "ArgosPedidos.db3", 6);
					RepositorioInicializacao.instance().executarScriptsAjusteBasePedidos("ArgosPedidos.db3");
					apresentarMensagensSincronizacao = true;
				}
				// Runs on both branches, against the newly installed main base.
				RepositorioSincronizacao.instance().transferirStatusPedidos("Argos.db3");
			}
		}
		return novaBaseValida;
	}
}
