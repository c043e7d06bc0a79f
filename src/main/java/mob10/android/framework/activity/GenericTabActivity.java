package mob10.android.framework.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Classe generica para evolução da plataforma FrameWork Android que exige o passo de avisos externos.
 * 
 * @see Sem layout direto.
 */
public abstract class GenericTabActivity extends TabActivity {

    /**
     * The class is abstract, so only subclasses are instantiated. Positional keys are this prefix
     * plus a zero-based index. The text matches the plain and list variants, so a screen started
     * from any of them can read the values by position.
     */
    private static String CHAVE_PARAMETRO = "CHAVE_PARAMETRO_";
    /**
     * This bundle is filled by the setParametro methods and sent by the two-argument overloads and
     * by comecarNovaActivityParaResultado. It is never cleared after a start, so later starts
     * resend the same values.
     */
    private Bundle parametrosPassados = null;

    /**
     * Método utilizado para notificação dos widgets ou outros objetos que necessitam acompanhar os passos de outras activities.
     * 
     * @param passo Inteiro identificando o passo.
     * @param valores Array de valores.
     */
    public void avisarActivity(final long passo, final Object... valores) {
    }

    /**
     * Método utilizado para notificação de finalização das Activities pai seguindo com a invocação da Activity filha.
     * 
     * @param passo Inteiro identificando o passo.
     * @param valores Array de valores.
     */
    public void fimServico(final long passo, final Object... valores) {
    }

    /**
     * Método para início de uma nova Activity, podendo finalizar a atual.
     * 
     * @param activity Classe da Activity que será iniciada.
     * @param finalizar Boolean true (finalizar) ou false (não);
     * @param parametros Bundle com os parâmetros da Activty.
     */
    public void comecarNovaActivity(final Class<?> activity, final boolean finalizar, final Bundle parametros) {
        // A bare null as the third argument does not compile, because it fits both the Bundle and
        // String... overloads; cast it. The given bundle is used and parametrosPassados is left
        // untouched.
        final Intent it = new Intent(this.getApplicationContext(), activity);
        if (parametros != null) {
            it.putExtras(parametros);
        }
        this.startActivity(it);
        // finish() runs after startActivity, so this screen leaves the back stack and Back does
        // not return to it.
        if (finalizar) {
            GenericTabActivity.this.finish();
        }
    }

    /**
     * Método para início de uma nova Activity, podendo finalizar a atual.
     * 
     * @param activityClass Nome completo da classe da Activity que será iniciada.
     * @param finalizar Boolean true (finalizar) ou false (não);
     * @param parametros Bundle com os parâmetros da Activty.
     */
    public void comecarNovaActivity(final String activityClass, final boolean finalizar, final Bundle parametros) {
        // The application package is passed to setClassName, so the class may sit in any Java
        // package of the application. A null name throws NullPointerException.
        final String packageName = this.getPackageName();
        final Intent it = new Intent();
        if (parametros != null) {
            it.putExtras(parametros);
        }
        it.setClassName(packageName, activityClass);
        this.startActivity(it);
        if (finalizar) {
            GenericTabActivity.this.finish();
        }
    }

    /**
     * Método para início de uma nova Activity, podendo finalizar a atual.
     * 
     * @param activity Classe da Activity que será iniciada.
     * @param finalizar Boolean true (finalizar) ou false (não);
     */
    public void comecarNovaActivity(final Class<?> activity, final boolean finalizar) {
        // A call with only class and flag resolves here, not to the String... overload, so stored
        // values are sent.
        final Intent it = new Intent(this.getApplicationContext(), activity);
        if (this.parametrosPassados != null) {
            it.putExtras(this.parametrosPassados);
        }
        this.startActivity(it);
        if (finalizar) {
            GenericTabActivity.this.finish();
        }
    }

    /**
     * Método para início de uma nova Activity aguardando resultado, podendo finalizar a atual.
     * 
     * @param proximaActivity Classe da Activity que será iniciada.
     * @param finalizar Boolean true (finalizar) ou false (não);
     * @param chamadaAtual int código para a chamada.
     */
    public void comecarNovaActivityParaResultado(final Class<?> proximaActivity, final boolean finalizar, final int chamadaAtual) {
        // Request codes below zero make startActivityForResult behave like startActivity, so no
        // result comes back. With finalizar true this activity finishes right after the request
        // and is not there to receive onActivityResult for chamadaAtual. The stored parameters are
        // sent as in the two-argument overload.
        final Intent it = new Intent(this.getApplicationContext(), proximaActivity);
        if (this.parametrosPassados != null) {
            it.putExtras(this.parametrosPassados);
        }
        this.startActivityForResult(it, chamadaAtual);
        if (finalizar) {
            GenericTabActivity.this.finish();
        }
    }

    /**
     * Método para início de uma nova Activity, podendo finalizar a atual.
     * 
     * @param activityClass Nome completo da classe da Activity que será iniciada.
     * @param finalizar Boolean true (finalizar) ou false (não);
     */
    public void comecarNovaActivity(final String activityClass, final boolean finalizar) {
        // The package is the application package, as in the three-argument overload.
        final String packageName = this.getPackageName();
        final Intent it = new Intent();
        if (this.parametrosPassados != null) {
            it.putExtras(this.parametrosPassados);
        }
        it.setClassName(packageName, activityClass);
        this.startActivity(it);
        if (finalizar) {
            GenericTabActivity.this.finish();
        }
    }

    /**
     * Método para início de uma nova Activity, podendo finalizar a atual.
     * 
     * @param activity Classe da Activity que será iniciada.
     * @param finalizar Boolean true (finalizar) ou false (não);
     * @param parametros String[] com parâmetros.
     */
    public void comecarNovaActivity(final Class<?> activity, final boolean finalizar, final String... parametros) {
        final Intent it = new Intent(this.getApplicationContext(), activity);
        // A null array sends no extras, not even values stored earlier.
        if (parametros != null) {
            // This replaces the bundle built by the setParametro methods, so earlier values are
            // dropped for this call and every later one. An empty array still attaches an empty
            // bundle.
            this.parametrosPassados = new Bundle();
            int indice = 0;
            for (final String p : parametros) {
                this.parametrosPassados.putString(CHAVE_PARAMETRO + indice, p);
                indice++;
            }
            it.putExtras(this.parametrosPassados);
        }
        this.startActivity(it);
        if (finalizar) {
            GenericTabActivity.this.finish();
        }
    }

    /**
     * Método para início de uma nova Activity, podendo finalizar a atual.
     * 
     * @param activityClass Nome completo da classe da Activity que será iniciada.
     * @param finalizar Boolean true (finalizar) ou false (não);
     * @param parametros String[] com parâmetros.
     */
    public void comecarNovaActivity(final String activityClass, final boolean finalizar, final String... parametros) {
        final String packageName = this.getPackageName();
        final Intent it = new Intent();
        if (parametros != null) {
            // This overwrites the stored bundle as in the class-based overload. The keys are
            // positional, starting at "CHAVE_PARAMETRO_0".
            this.parametrosPassados = new Bundle();
            int indice = 0;
            for (final String p : parametros) {
                this.parametrosPassados.putString(CHAVE_PARAMETRO + indice, p);
                indice++;
            }
            it.putExtras(this.parametrosPassados);
        }
        it.setClassName(packageName, activityClass);
        this.startActivity(it);
        if (finalizar) {
            GenericTabActivity.this.finish();
        }
    }

    /**
     * Método para obter parâmetro da activity atual.
     * 
     * @param chave Chave na forma de string.
     */
    public String getParametroString(final String chave) {
        // The empty string comes back only when the intent has no extras. If extras exist without
        // the key, the result is null.
        String valor = "";
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            valor = extras.getString(chave);
        }
        return valor;
    }

    /**
     * Método para definir parâmetro a ser passado à próxima activity.
     * 
     * @param chave Chave na forma de string.
     */
    public void setParametroString(final String chave, final String valor) {
        if (this.parametrosPassados == null) {
            this.parametrosPassados = new Bundle();
        }
        this.parametrosPassados.putString(chave, valor);
    }

    /**
     * Método para obter parâmetro da activity atual.
     * 
     * @param chave Chave na forma de string.
     */
    public int getParametroInt(final String chave) {
        // Missing extras and a missing key both give 0, so absence cannot be told from a stored 0.
        // The boolean, double and long getters do the same.
        int valor = 0;
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            valor = extras.getInt(chave);
        }
        return valor;
    }

    /**
     * Método para definir parâmetro a ser passado à próxima activity.
     * 
     * @param chave Chave na forma de string.
     */
    public void setParametroInt(final String chave, final int valor) {
        if (this.parametrosPassados == null) {
            this.parametrosPassados = new Bundle();
        }
        this.parametrosPassados.putInt(chave, valor);
    }

    /**
     * Método para obter parâmetro da activity atual.
     * 
     * @param chave Chave na forma de string.
     */
    public boolean getParametroBoolean(final String chave) {
        boolean valor = false;
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            valor = extras.getBoolean(chave);
        }
        return valor;
    }

    /**
     * Método para definir parâmetro a ser passado à próxima activity.
     * 
     * @param chave Chave na forma de string.
     */
    public void setParametroBoolean(final String chave, final boolean valor) {
        if (this.parametrosPassados == null) {
            this.parametrosPassados = new Bundle();
        }
        this.parametrosPassados.putBoolean(chave, valor);
    }

    /**
     * Método para obter parâmetro da activity atual.
     * 
     * @param chave Chave na forma de string.
     */
    public double getParametroDouble(final String chave) {
        double valor = 0;
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            valor = extras.getDouble(chave);
        }
        return valor;
    }

    /**
     * Método para definir parâmetro a ser passado à próxima activity.
     * 
     * @param chave Chave na forma de string.
     */
    public void setParametroDouble(final String chave, final double valor) {
        if (this.parametrosPassados == null) {
            this.parametrosPassados = new Bundle();
        }
        this.parametrosPassados.putDouble(chave, valor);
    }

    /**
     * Método para obter parâmetro da activity atual.
     * 
     * @param chave Chave na forma de string.
     */
    public long getParametroLong(final String chave) {
        long valor = 0L;
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            valor = extras.getLong(chave);
        }
        return valor;
    }

    /**
     * Método para definir parâmetro a ser passado à próxima activity.
     * 
     * @param chave Chave na forma de string.
     */
    public void setParametroLong(final String chave, final long valor) {
        if (this.parametrosPassados == null) {
            this.parametrosPassados = new Bundle();
        }
        this.parametrosPassados.putLong(chave, valor);
    }

    /**
     * Método para obter parâmetro da activity atual pela posição.
     * 
     * @param indice Posição do parâmetro passado como String[].
     */
    public String getParametroPeloIndice(final int indice) {
        String valor = "";
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            valor = extras.getString(CHAVE_PARAMETRO + indice);
        }
        return valor;
    }

}
