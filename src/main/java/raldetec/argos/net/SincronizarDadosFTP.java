package raldetec.argos.net;

import android.os.Handler;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import mob10.android.framework.util.ArquivoUtil;
import mob10.android.framework.util.DataUtil;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import raldetec.argos.bd.RepositorioSincronizacao;
import raldetec.argos.service.SincronizacaoDadosFTPService;

/**
 * Faz o envio e recebimento do arquivo compactado dos pedidos
 * 
 */
public class SincronizarDadosFTP implements Runnable {

	// CONEXAO
	public static String MENSAGEM_FTP;
	public static boolean TENTAR_SINCRONIZAR;
	public static int MAX_TENTATIVAS;
	private static boolean METODO_PASSIVO;
	private static int TIMEOUT;
	private static ProgressBar pbProgresso;
	private static SincronizacaoDadosFTPService service;
	private static Handler mHandler;
	Thread t;

	// ARQUIVOS
	private static OutputStream fos;
	private static InputStream fis;
	private static FTPClient cliente;
	private static boolean confirmacaoEnvioOK;
	private static boolean fimEnvio;
	private static boolean fimRecebimento;
	private static String arquivoBaseFTP;
	private static String arquivoBaseFTPbkp;
	private static boolean receberBackup;
	
	//DADOS CONEXAO
	private static String senha;
	private static String login;
	private static String IP;
	
	private static long bytes;
	private static long bytesTotal;
	
	private static String urlGetdate;
	
	static{
		TENTAR_SINCRONIZAR = true; //para so conseguir instanciar
		MAX_TENTATIVAS = 1;
		TIMEOUT = 300000;
	}

	/**
	 * Construtor que inicia, em uma nova thread, o processo de upload e download
	 */
	public SincronizarDadosFTP(int intent, String IP, String codigo,
			String pin, boolean utilizarMetododPassivo, boolean enviarDados,
			boolean receberDados, SincronizacaoDadosFTPService serv, boolean recebBkp) {
		SincronizarDadosFTP.IP = IP;
		login = codigo + "." + pin;
		senha = pin + "." + codigo;
		METODO_PASSIVO = utilizarMetododPassivo;
		arquivoBaseFTP = null;
		arquivoBaseFTPbkp = null;
		TENTAR_SINCRONIZAR = true;
		receberBackup = recebBkp;
		
		urlGetdate = getUrlData(codigo);
		
		// DEFINIR SE VAI REALIZAR O ENVIO E O RECEBIMENTO
		if(enviarDados) {
			fimEnvio = false;
			confirmacaoEnvioOK = true;
		}
		else {
			fimEnvio = true;
			confirmacaoEnvioOK = false;
		}
		
		if(receberDados)
			fimRecebimento = false;
		else 
			fimRecebimento = true;
		
		service = serv;

		// INICIAR
		mHandler = new Handler();
		t = new Thread(this);
		t.start();
	}

	public static void setProgressBar(ProgressBar pb) {
		pbProgresso = pb;
	}

	/**
	 * THREAD DE EXECUCAO DE ENVIO E RECEBIMENTO DE DADOS e INFORMACOES
	 */
	public void run() {
		int tentativas = 0;
		while(tentativas < MAX_TENTATIVAS) {
			cliente = new FTPClient();
			tentativas++;
			sincronizar(tentativas);
			if(fimEnvio && fimRecebimento)
				break;
		}
		TENTAR_SINCRONIZAR = false;
	}
	
	private void sincronizar(int tentativas) {
		try {

			adicionarMensagem("Conectando com " + IP + " (" + tentativas + ")...");
			cliente.connect(IP);
			cliente.setSoTimeout(TIMEOUT);

			adicionarMensagem("Realizando o login de " + login);
			if (cliente.login(login, senha)) {

				cliente.setControlKeepAliveTimeout(100);
				cliente.setFileType(FTPClient.BINARY_FILE_TYPE);

				if (METODO_PASSIVO)
					cliente.enterLocalPassiveMode();
				else
					cliente.enterLocalActiveMode();

				if (!fimEnvio)
				    uploadPedidos();
				arquivoBaseFTP = null;
				arquivoBaseFTPbkp = null;
				if (!fimRecebimento) {
					if (!receberBackup)
						downloadTabela();
					else
						downloadPedidos();
				}
			}
			else {
				adicionarMensagem("Não foi possível fazer o login");
				TENTAR_SINCRONIZAR = false;
			}
		} catch (Throwable e) {            
			e.printStackTrace();
			try {
				adicionarMensagem(e.getMessage());
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				RepositorioSincronizacao.instance().inserirLog(errors.toString(), 0);
			} catch (Exception ex) {
				
			}
		} finally {
			closeStream();
			// mantem a conexao aberta para confirmar a base recebida
			if (arquivoBaseFTPbkp == null)
				closeConexao();
		}
	}

	/**
	 * Faz o Envio dos pedidos para a central
	 * 
	 * @throws IOException
	 */
	private void uploadPedidos() throws IOException {
		adicionarMensagem("Iniciando envio de pedidos...");
		File f = new File("/data/data/raldetec.argos/databases/ArgosPedidos.zip");
		bytesTotal = f.length(); 
		zerarBarraProgresso();
		
		String dataHora = null;
		try {			
			GetUrl g = new GetUrl(urlGetdate, 2000, 2000,service);
			if(g.isSucesso()) {
				Date d = DataUtil.transformaDate(g.getResultado(), "dd/MM/yyyy HH:mm:ss");
				dataHora = DataUtil.formataData(d, "MMddHHmmss");
			}			
		}catch(Exception e) {
			adicionarMensagem(e.getMessage());
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			RepositorioSincronizacao.instance().inserirLog(errors.toString(), 0);
		}finally {
			if(dataHora == null)
				dataHora = DataUtil.formataData(new Date(), "MMddHHmmss");
		}
		
		String Destino = "/lotesOK/lote." + login + "." + dataHora + ".zip";
		String DestinoERRO = "/lotes/lote." + login + "." + dataHora + ".zip.tmp";
		fos = null;
		
		try {
			enviarArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.zip", DestinoERRO);
		} catch (Exception e) {
			closeStream();
			adicionarMensagem(e.getMessage());
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			RepositorioSincronizacao.instance().inserirLog(errors.toString(), 0);
		}
		
		if(fos != null && cliente.completePendingCommand()) {
			boolean renomeado = cliente.rename(DestinoERRO, Destino);
			if(renomeado) {
				confirmacaoEnvioOK = analisarRetorno(cliente.getReplyStrings());
				if(confirmacaoEnvioOK) {
					adicionarMensagem("Pedidos enviados!");			
					try {
						RepositorioSincronizacao.instance().moverPedidosEnviadosHistorico();
					} catch (Exception e) {						
						e.printStackTrace();
					}
				}
				fimEnvio = true;
			}
			else
				if(cliente.getReplyCode() == 553) {
					confirmacaoEnvioOK = analisarRetorno(cliente.getReplyStrings());
					fimEnvio = true;
				}
		}
	}
	
	
	/**
	 * Transfere o arquivo de tabelas para o celular
	 * 
	 * @throws IOException
	 */
	private void downloadTabela() throws IOException {
		
		adicionarMensagem("Baixando atualização...");
		String referenciado = "/tabelas/" + login + ".zip"; 
		arquivoBaseFTP = referenciado;
		
		FTPFile[] files = cliente.listFiles(referenciado);
		if(files != null && files.length > 0) {
			bytesTotal = files[0].getSize();
			zerarBarraProgresso();
			fis = null;
			try {
				String destino = "/data/data/raldetec.argos/databases/Argos.zip";
				String arquivo = arquivoBaseFTP;
				receberArquivo(destino, arquivo);
			} catch (Exception e) {
				closeStream();
				adicionarMensagem(e.getMessage());
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				RepositorioSincronizacao.instance().inserirLog(errors.toString(), 0);
			}
			
			// SE A TRANSFERENCIA PASSAR
			if (fis != null && cliente.completePendingCommand()) {
				String arquivo = "/data/data/raldetec.argos/databases/ArgosTemp.db3";
				ArquivoUtil.excluirArquivo(arquivo);
				if(ArquivoUtil.unzipUnicoArquivo("/data/data/raldetec.argos/databases/Argos.zip", arquivo)) {
					adicionarMensagem("Atualização recebida!");
					fimRecebimento = true;
					arquivoBaseFTPbkp = "/backup/tabelas/" + login
							+ "." + DataUtil.formataData(new Date(), "MMddHHmmss") + ".zip";
				}
			}
		} else {
			adicionarMensagem("Atualização não disponível");
			fimRecebimento = true;			
		}
	}
	
	private void downloadPedidos() throws IOException {
		adicionarMensagem("Baixando pedidos...");
		String referenciado = "/backup/pedidos/bkp." + login + ".zip"; 
		arquivoBaseFTP = referenciado;

		FTPFile[] files = cliente.listFiles(referenciado);
		if(files != null && files.length > 0) {
			bytesTotal = files[0].getSize();
			zerarBarraProgresso();
			fis = null;
			try {
				String destino = "/data/data/raldetec.argos/databases/ArgosPedidos.zip";
				String arquivo = arquivoBaseFTP;
				receberArquivo(destino, arquivo);
			} catch (Exception e) {
				closeStream();
				adicionarMensagem(e.getMessage());
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				RepositorioSincronizacao.instance().inserirLog(errors.toString(), 0);
			}
			
			// SE A TRANSFERENCIA PASSAR
			if (fis != null && cliente.completePendingCommand()) {
				String arquivo = "/data/data/raldetec.argos/databases/ArgosPedidosTemp.db3";
				ArquivoUtil.excluirArquivo(arquivo);
				if(ArquivoUtil.unzipUnicoArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.zip", arquivo)) {
					adicionarMensagem("Pedidos recebidos!");
					fimRecebimento = true;
				}
			}
		} else {
			adicionarMensagem("Backup não disponível");
			fimRecebimento = true;			
		}
	}

	public void confirmarBaseRecebida() {
		try {
			if(login != null && !login.startsWith("teste.") && arquivoBaseFTP != null && arquivoBaseFTPbkp != null) {
				cliente.rename(arquivoBaseFTP, arquivoBaseFTPbkp);
				arquivoBaseFTP = null;
				arquivoBaseFTPbkp = null;
			}
		} catch (Throwable e) {
			
		}
	}
	
	/**
	 * Faz a análise da primeira linha de resposta recebida do FTP após o envio
	 * dos arquivos
	 * 
	 * @param retorno
	 *            - Retorno do FTP
	 * @return TRUE/FALSE - Caso a central tenha confirmado o envio ou não
	 */
	private boolean analisarRetorno(String[] retorno) {
		boolean ConfirmacaoOk = false;
		try {
			if (retorno != null && retorno.length > 0 && retorno[0] != null) {
				String[] resposta = retorno[0].split("-");

				if (resposta != null && resposta.length > 1) {
					adicionarMensagem("FTP - " + resposta[1]);
					String[] respostaOk = resposta[1].split("OK");

					// MENSAGEM DE CONFIRMACAO DO ENVIO
					// CONFIRMA QUE O ARQUIVO FOI IMPORTADO PELA CENTRAL
					if (respostaOk.length > 1) {
						MENSAGEM_FTP = respostaOk[1];
						ConfirmacaoOk = true;
					} else {
						// MENSAGEM DE ERRO
						String[] respostaErro = resposta[1].split("ERR");
						if (respostaErro.length > 1)
							MENSAGEM_FTP = respostaErro[1].toUpperCase();
						else
							MENSAGEM_FTP = " - " + resposta[1].toUpperCase();

						adicionarMensagem(MENSAGEM_FTP);
					}
				} else
					adicionarMensagem("ERRO AO PROCESSAR OS PEDIDOS!");
			} else
				adicionarMensagem("ERRO AO PROCESSAR OS PEDIDOS");
		} catch (Throwable npe) {
			adicionarMensagem("ERRO ANALISANDO RESPOSTA DO FTP!");
			MENSAGEM_FTP = " - ERRO ANALISANDO RESPOSTA DO FTP!";
		}

		return ConfirmacaoOk;
	}

	/**
	 * Faz o upload do arquivo para o servidor e executa a barra de progresso
	 * 
	 * @param origem
	 *            - Origem do arquivo
	 * @param destino
	 *            - Nome do arquivo na central
	 * @throws IOException
	 */
	private void enviarArquivo(String origem, String destino) throws IOException {
		byte[] read = new byte[512];
		fis = new FileInputStream(origem);

		fos = cliente.storeFileStream(destino);

		int bytes;

		while ((bytes = fis.read(read)) > 0) {
			fos.write(read, 0, bytes);
			atualizarBarraProgresso(bytes); /** MONITORAR BARRA DE PROGRESSO **/
		}

		fis.close();
		fos.flush();
		fos.close();
	}

	/**
	 * Faz o download do arquivo do servidor e executa a barra de progresso
	 * 
	 * @param destino
	 *            - Caminho local onde o arquivo será gravado
	 * @param origem
	 *            - Nome do arquivo na central
	 * @throws IOException
	 */
	private void receberArquivo(String destino, String origem) throws IOException {
		byte[] read = new byte[512];

		fos = new FileOutputStream(destino);
		fis = cliente.retrieveFileStream(origem);

		int bytes;
		while ((bytes = fis.read(read)) > 0) {
			fos.write(read, 0, bytes);
			atualizarBarraProgresso(bytes); /** MONITORAR BARRA DE PROGRESSO **/
		}

		fis.close();
		fos.flush();
		fos.close();

	}

	/**
	 * POST NA THREAD DA APLICACAO DO ANDROID. A variavel bytes soma os bytes
	 * que estao passando
	 * 
	 * @param numero
	 *            - Bytes que estavam no buffer sendo transferidos
	 */
	private void atualizarBarraProgresso(final int numero) {
		mHandler.post(new Runnable() {
			public void run() {
				bytes = bytes+numero;
				pbProgresso.setProgress((int) (bytes * 100 / bytesTotal));				
			}
		});
	}

	/**
	 * ZERA A BARRA DE PROGRESSO QUANDO COMECA O DOWNLOAD OU UPLOAD. Faz um
	 * POST na thread da aplicacao do android
	 */
	private void zerarBarraProgresso() {
		mHandler.post(new Runnable() {
			public void run() {
				bytes = 0;
				pbProgresso.setProgress((int) bytes);
			}
		});
	}
	
	public void interrupt() {
		try {
			closeStream();
			closeConexao();
			t.interrupt();
		}catch(Throwable t) {
		}
	}
	
	private void closeStream() {
		try {
			if (fis != null)
				fis.close();
			if (fos != null) 
				fos.close();
		}catch(Throwable t) {
		}
	}
	
	//INTERROMPER QUANDO O SERVICO NAO ESTA RESPONDENDO
	private void closeConexao() {
		try {
			if(cliente != null && cliente.isConnected() && cliente.isAvailable()) {
				cliente.logout();
				cliente.disconnect();
			}
		}catch(Throwable t) {
		}
	}
	
	/**
	 * @return TRUE/FALSE - CASO O PEDIDO TENHA SIDO ENVIADO OU NAO
	 * 
	 */
	public boolean isEnviado() {
		return fimEnvio;
	}
	

	/**
	 * @return TRUE/FALSE - CASO O PEDIDO TENHA SIDO CONFIRMADO PELA
	 *         CENTRAL OU NAO
	 */
	public boolean isConfirmacaoEnvioOK() {
		return confirmacaoEnvioOK;
	}

	/**
	 * @return TRUE/FALSE - CASO OS DADOS TENHAM SIDO RECEBIDOS OU NAO
	 *         
	 */
	public boolean isRecebido() {
		return fimRecebimento;
	}

	private void adicionarMensagem(final String msg) {
		mHandler.post(new Runnable() {
			public void run() {
				if(service != null)
					service.addMensagem(msg);
			}
		});
	}
	
	public String getUrlData(final String pin) {
		return "https://sync.example/ws/getdate.asp";
	}
}
