/*
 * Fetches a URL's body through Util.doGet and records the text and a success flag. The
 * two-argument constructor runs the fetch on a new thread; the four-argument one calls run
 * directly and returns after the fetch, leaving t null. Because sucesso is false both while the
 * fetch runs and after it fails, it alone does not signal completion.
 */
package raldetec.argos.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import raldetec.argos.util.Util;

public class GetUrl implements Runnable {
    Thread t;
	private boolean sucesso = false;
	private String url = null;
	private int readTimeout;
	private int connectTimeout;
	private String resultado = null;
	private Context context;

	public GetUrl(String url,int readTimeout, int connectTimeout, Context context) {
        t = null;
		this.url = url;
		this.sucesso = false;
		this.resultado = null;
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		this.context = context;
		run();
	}
    
	public GetUrl(String url, Context context) {
        t = null;
		this.url = url;
		this.sucesso = false;
		this.resultado = null;
		this.readTimeout = 5000;
		this.connectTimeout = 3000;
		this.context = context;
        t = new Thread(this);
        t.start();
	}

    public void run() {
		try {
			// A null url skips the fetch, leaving sucesso false and resultado null.
			if (url != null) {
				this.resultado = Util.doGet(url, context);
				this.sucesso = true;
			}
		}
		catch (Exception e) {
			this.sucesso = false;
		}
    }

	public String readString(InputStream stream) throws IOException {
		byte[] bytes = readBytes(stream);
		// Decodes with the platform default charset.
		return new String(bytes);
	}

	public byte[] readBytes(InputStream stream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		try {
			int buffersize = 1024;
			byte[] buffer = new byte[buffersize];

			int len = 0;
			// read returns -1 at end of stream, which ends the loop; 2500 bytes, for example,
			// arrive in chunks of at most 1024, such as 1024, 1024, 452.
			while ((len = stream.read(buffer)) > 0) {
				byteBuffer.write(buffer, 0, len);
			}

			return byteBuffer.toByteArray();
		} finally {
			byteBuffer.close();
			stream.close();
		}
	}

    public void interrupt() {
        t.interrupt();
    }

	public boolean isSucesso() {
		return this.sucesso;
	}

	public String getResultado() {
		return resultado;
	}
}
