package raldetec.argos.activity;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import raldetec.argos.util.AjusteBanco;
import raldetec.argos.util.Notificacao;

/**
 * Base for app-compat screens. It checks the databases on create and on every resume. It also
 * carries extras to the next screen through a Bundle that is kept between calls.
 */
public class ArgosActionBarActivity extends AppCompatActivity {
    private static String CHAVE_PARAMETRO = "CHAVE_PARAMETRO_";
    /**
     * Filled by the setParametro* methods and replaced by the String... overload. It is never
     * cleared, so every later two-argument launch sends the same extras again.
     */
    private Bundle parametrosPassados = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AjusteBanco.verificarBancos(this.getApplicationContext());

    }

    /**
     * Calls AppCompatActivity.onCreate directly and skips this class's onCreate, so
     * AjusteBanco.verificarBancos does not run until onResume.
     */
    protected void onCreateTelaInicial(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()  {
        super.onResume();
        // On first start this runs right after the check in onCreate, and then again on every
        // return to the screen.
        AjusteBanco.verificarBancos(this.getApplicationContext());
    }

    protected boolean isConectadoInternet() {
        ConnectivityManager gerenciador = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Null when no network is active. A connection that is still being set up also counts as
        // connected.
        NetworkInfo networkInfo = gerenciador.getActiveNetworkInfo();

        //se há conexão com a internet
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    protected void notificacaoPedidos() {
        Notificacao.notificacaoPedidos(this.getApplicationContext());
    }

    /**
     * Sends only the given Bundle and ignores values stored with setParametro*. A bare null third
     * argument does not compile, because it matches both this overload and the String... one.
     */
    public void comecarNovaActivity(Class<?> targetClass, boolean encerrarActivity, Bundle parametrosNamekey) {
        Intent i = new Intent(getApplicationContext(), targetClass);
        if (parametrosNamekey != null) {
            i.putExtras(parametrosNamekey);
        }
        startActivity(i);
        // Calling finish() after startActivity removes this screen from the back stack, so Back
        // does not return to it.
        if (encerrarActivity) {
            finish();
        }
    }

    /**
     * Java picks this overload over the String... one for a two-argument call. It sends whatever
     * parametrosPassados holds, or no extras if nothing was set.
     */
    public void comecarNovaActivity(Class<?> targetClass, boolean encerrarActivity) {
        Intent i = new Intent(getApplicationContext(), targetClass);
        if (parametrosPassados != null) {
            i.putExtras(parametrosPassados);
        }
        startActivity(i);
        if (encerrarActivity) {
            finish();
        }
    }

    /**
     * Este metodo serve para permitir passar varios parametros para a proxima activity que será iniciada.
     * Serve para qualquer tipo de parametro.
     * A regra para obter o parametro na proxima activity eh a seguinte:
     * Obter o parametro com a chave composta concatenando o texto CHAVE_PARAMETRO com o indice de onde o parametro foi passado.
     * Comeca em 0
     *
     * @param targetClass           Classe de destino
     * @param encerrarActivity      Se for true irá encerrar a activity corrente
     * @param parametrosSequenciais Array de parametros. Eh necessario passar como String, depois fazer o parse necessario.
     *                              Do contrario o android nao deixa passar
     */
    public void comecarNovaActivity(Class<?> targetClass, boolean encerrarActivity, String... parametrosSequenciais) {
        Intent i = new Intent(getApplicationContext(), targetClass);
        // A null array sends no extras and leaves parametrosPassados as it was. Otherwise values
        // stored with setParametro* are discarded. ("a", "b") gives CHAVE_PARAMETRO_0="a" and
        // CHAVE_PARAMETRO_1="b". An empty array sends an empty Bundle.
        if (parametrosSequenciais != null) {
            parametrosPassados = new Bundle();
            int i2 = 0;
            for (String w : parametrosSequenciais) {
                parametrosPassados.putString(CHAVE_PARAMETRO + i2, w);
                i2++;
            }
            i.putExtras(parametrosPassados);
        }
        startActivity(i);
        if (encerrarActivity) {
            finish();
        }
    }

    /**
     * @param chave chave do parametro desejado
     * @return parametro procurado ou vazio
     */
    public String getParametroString(String chave) {
        // "" is returned only when the Intent has no extras at all. If extras exist but the key is
        // missing, getString gives null.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            return b.getString(chave);
        }
        return "";
    }

    public void setParametroString(String chave, String valor) {
        if (parametrosPassados == null) {
            parametrosPassados = new Bundle();
        }
        parametrosPassados.putString(chave, valor);
    }

    /**
     * @param chave chave do parametro desejado
     * @return parametro procurado ou 0 (zero)
     */
    public int getParametroInt(String chave) {
        // Without extras, and also for a missing or differently typed key, the result is 0 (or
        // false for booleans).
        Bundle b = getIntent().getExtras();
        if (b != null) {
            return b.getInt(chave);
        }
        return 0;
    }

    public void setParametroInt(String chave, int valor) {
        if (parametrosPassados == null) {
            parametrosPassados = new Bundle();
        }
        parametrosPassados.putInt(chave, valor);
    }

    /**
     * @param chave chave do parametro desejado
     * @return parametro procurado ou false
     */
    public boolean getParametroBoolean(String chave) {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            return b.getBoolean(chave);
        }
        return false;
    }

    public void setParametroBoolean(String chave, boolean valor) {
        if (parametrosPassados == null) {
            parametrosPassados = new Bundle();
        }
        parametrosPassados.putBoolean(chave, valor);
    }

    public double getParametroDouble(String chave) {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            return b.getDouble(chave);
        }
        return 0;
    }

    public void setParametroDouble(String chave, double valor) {
        if (parametrosPassados == null) {
            parametrosPassados = new Bundle();
        }
        parametrosPassados.putDouble(chave, valor);
    }

    public long getParametroLong(String chave) {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            return b.getLong(chave);
        }
        return 0;
    }

    public void setParametroLong(String chave, long valor) {
        if (parametrosPassados == null) {
            parametrosPassados = new Bundle();
        }
        parametrosPassados.putLong(chave, valor);
    }


    /**
     * @param indice indice do parametro desejado
     * @return parametro procurado ou vazio
     */
    public String getParametroPeloIndice(int indice) {
        // Reads keys written by the String... overload, so indice 1 returns the second string
        // passed.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            return b.getString(CHAVE_PARAMETRO + indice);
        }
        return "";
    }

    /**
     * Recebe uma mensagem para a activity corrente; por padrao nao faz nada.
     */
    public void avisarActivity(long operacaoID, Object... parametros) {
    }

    /**
     * Indica o fim de uma operacao; por padrao nao faz nada.
     */
    public void fimServico(long operacaoID, Object... parametros) {

    }

}
