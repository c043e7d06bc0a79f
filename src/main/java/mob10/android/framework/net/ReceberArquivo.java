/*
 * Downloads a file on a thread the constructor starts right away, then writes it under a local
 * directory, creating that directory if needed. The caller polls the volatile flags to learn the
 * outcome. Both the source URL and the target path are plain concatenations with the file name, so
 * urlArquivo and uriDestino must already end with their separators.
 */
package mob10.android.framework.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ReceberArquivo implements Runnable {

	private String urlArquivo;
	private String uriDestino;
	private String nomeArquivo;
	private volatile boolean erro;
	private volatile boolean sucesso;
	private byte[] bytes;
	private String msgErro;
	Thread t = null;

	public ReceberArquivo(String nomeArquivo, String urlArquivo,
            String uriDestino) {

		this.uriDestino = uriDestino;
		this.urlArquivo = urlArquivo;
		this.nomeArquivo = nomeArquivo;
		sucesso = false;
		erro = false;
		msgErro = null;

		t = new Thread(this);
		t.start();
	}

	@Override
	public void run() {

		Http http;
		OutputStream os = null;
		File file = null;

		http = new Http();
		// downloadArquivo returns null on any IO failure, and that case is reported as "Erro no
		// download".
		bytes = http.downloadArquivo(urlArquivo + nomeArquivo);
		if (bytes != null) {
			File dir = new File(uriDestino);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			try {

				file = new File(uriDestino + nomeArquivo);

				os = new FileOutputStream(file);

				os.write(bytes);
				// Set only after the whole array is written. While run is still working, both
				// flags are false.
				sucesso = true;

			} catch (Exception e) {
				erro = true;
				msgErro = e.getMessage();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
					}
				}
			}

		} else {
			erro = true;
			msgErro = "Erro no download";
		}
	}

	/**
	 * Only sets the thread's interrupt flag. The shown download and write code never checks it.
	 */
	public void interrupt() {
		t.interrupt();
	}

	public boolean isArquivoRecebido() {
		return sucesso;
	}

	public boolean isArquivoErro() {
		return erro;
	}

	public String getErro() {
		return msgErro;
	}

}
