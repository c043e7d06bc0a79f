/*
 * Performs blocking HTTP requests through HttpURLConnection and returns whole response bodies. A
 * lazily created shared instance offers a download that returns raw bytes, or null on any
 * IOException, and POST calls that send a form-encoded parameter map or an empty body and return
 * the response as text. Each request connects, reads the full stream through readBytes, and
 * disconnects in a finally block.
 */
package mob10.android.framework.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class Http {

	private static Http instancia;

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static Http getInstance() {
		if (instancia == null) {
			instancia = new Http();
		}
		return instancia;
	}

	/**
	 * Recebe stream de dados de uma URL.
	 * 
	 * @param url
	 *            - URL de onde sera recebido os bytes
	 * @return array de byte
	 */
	public final byte[] downloadArquivo(String url) {
		
		try {
			URL urlConnection = new URL(url);
			
			HttpURLConnection connection = (HttpURLConnection)urlConnection
					.openConnection();
			connection.setRequestProperty("Request-Method", "GET");
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.connect();
			
			byte[] bytesRet;
			try {
				bytesRet = readBytes(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
			
			return bytesRet;
		} catch (IOException e) {
			// Connection and read failures are swallowed here, so callers must check for null.
			return null;
		}
	}

	public String doPost(String url, Map<String, String> parametros)
			throws IOException {
		String query = getQueryString(parametros);

		// A null or empty map gives an empty query, so the body is the same as in doDirectPost.
		return this.doPost(url, query);
	}

	public String doDirectPost(String url) throws IOException {
		return this.doPost(url, "");
	}

	private String doPost(String url, String query) throws IOException {
		URL urlConnection = new URL(url);

		HttpURLConnection connection = (HttpURLConnection) urlConnection
				.openConnection();
		connection.setRequestMethod("POST");

		connection.setDoOutput(true);
		connection.setDoInput(true);

		connection.connect();

		String response;
		try {
			OutputStream out = connection.getOutputStream();
			try {
				// The body is encoded as UTF-8; an empty query writes zero bytes.
				out.write(query.getBytes("UTF8"));
				out.flush();
			} finally {
				out.close();
			}

			response = this.readString(connection.getInputStream());
		} finally {
			connection.disconnect();
		}

		return response;
	}

	private String getQueryString(Map<String, String> parametros) throws IOException {
		if (parametros == null || parametros.size() == 0) {
			return "";
		}

		String qs = null;
		for (String chave : parametros.keySet()) {
			String valor = parametros.get(chave);

			// Only pairs after the first get a leading "&". For example, {a=1, b=2} gives
			// "a=1&b=2", in the map's key order, with keys and values form-encoded as UTF-8.
			qs = (qs == null) ? "" : qs + "&";
			qs += URLEncoder.encode(chave, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(valor), "UTF-8");
		}
		return qs;
	}

	private byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int offset;
			// Reading stops when read returns -1 at end of stream, and also if it returns 0.
			for (; (offset = in.read(buffer)) > 0;) {
				out.write(buffer, 0, offset);
			}
			return out.toByteArray();
		} finally {
			out.close();
			// The caller's stream is closed here too, even when reading fails.
			in.close();
		}
	}

	private String readString(InputStream in) throws IOException {
		byte[] datas = this.readBytes(in);
		// Decodes with the platform default charset, not the UTF-8 used for the request.
		return new String(datas);
	}
}
