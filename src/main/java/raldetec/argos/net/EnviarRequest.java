/*
 * Sends a JSON string by POST on a thread that the constructor starts, so creating the object
 * begins the request at once. Callers poll isFim until it is true, then read getRetorno, which
 * holds either the reply or a fixed error message.
 */
package raldetec.argos.net;

import android.content.Context;

import raldetec.argos.util.Util;

public class EnviarRequest implements Runnable {
    Thread t;
	private String servidor;
	private String json;
	private String response;
    private Context context;
    private volatile boolean fim = false;

	public EnviarRequest(String servidor, String json, Context context) {
        t = null;
		this.servidor = servidor;
		this.json = json;
        this.context = context;
        this.fim = false;
        this.response = null;
        t = new Thread(this);
        t.start();
	}

    public void run() {
        try {
            this.response = Util.doPost(servidor, json, context);
        }
        catch (Exception e) {
            e.printStackTrace();
            this.response = "Erro ao enviar dados. Verifique sua conexão com a internet";
        }
        finally {
            // Set in finally after response is written, so a caller that sees fim true through
            // this volatile write also sees that response.
            this.fim = true;
        }
    }

    public void interrupt() {
        if(t != null)
            t.interrupt();
    }

    public boolean isFim() {
        return this.fim;
    }

	public String getRetorno() {
		return response;
	}
}
