package raldetec.argos.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Calendar;
import java.util.UUID;

import mob10.android.framework.util.Formatador;

import raldetec.argos.util.AjusteBanco;
import raldetec.argos.util.Notificacao;
import raldetec.argos.util.Util;

/**
 * Same parameter passing and database checks as ArgosActionBarActivity, for plain Activity
 * screens. It adds input masks and a device identifier.
 */
public class ArgosActivity extends Activity {

    private static String CHAVE_PARAMETRO = "CHAVE_PARAMETRO_";

    /**
     * set* values accumulate here until the String... overload replaces them. They are resent on
     * every two-argument launch.
     */
    private Bundle parametrosPassados = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AjusteBanco.verificarBancos(this.getApplicationContext());

    }

    /**
     * Skips this class's onCreate, so the database check waits for onResume.
     */
    protected void onCreateTelaInicial(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On first start this runs right after the check in onCreate.
        AjusteBanco.verificarBancos(this.getApplicationContext());
    }

    protected void notificacaoPedidos() {
        Notificacao.notificacaoPedidos(this.getApplicationContext());
    }

    /**
     * Only the given Bundle is sent. A bare null third argument is ambiguous with the String...
     * overload and does not compile.
     */
    public void comecarNovaActivity(Class<?> targetClass, boolean encerrarActivity, Bundle parametrosNamekey) {
        Intent i = new Intent(getApplicationContext(), targetClass);
        if (parametrosNamekey != null) {
            i.putExtras(parametrosNamekey);
        }
        startActivity(i);

        if (encerrarActivity) {
            finish();
        }
    }

    /**
     * Java chooses this overload over the String... form for two-argument calls.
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
     * @param targetClass Classe de destino
     * @param encerrarActivity Se for true irá encerrar a activity corrente
     * @param parametrosSequenciais Array de parametros. Eh necessario passar como String, depois fazer o parse necessario.
     * Do contrario o android nao deixa passar
     */
    public void comecarNovaActivity(Class<?> targetClass, boolean encerrarActivity, String... parametrosSequenciais) {
        Intent i = new Intent(getApplicationContext(), targetClass);
        // A null array leaves parametrosPassados as it was and sends no extras. Otherwise values
        // from set* are discarded. ("x", "y") gives CHAVE_PARAMETRO_0="x" and
        // CHAVE_PARAMETRO_1="y".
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
    public String getParametroString( String chave) {
        // "" is returned only when the Intent has no extras. If extras exist but the key is
        // missing, the result is null.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            return b.getString(chave);
        }
        return "";
    }

    public void setParametroString(String chave, String valor) {
        if(parametrosPassados == null) {
            parametrosPassados = new Bundle();
        }
        parametrosPassados.putString(chave, valor);
    }

    /**
     * @param chave chave do parametro desejado
     * @return parametro procurado ou 0 (zero)
     */
    public int getParametroInt(String chave) {
        // Bundle.getInt also gives 0 for a missing or non-int key.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            return b.getInt(chave);
        }
        return 0;
    }

    public void setParametroInt( String chave, int valor) {
        if(parametrosPassados == null) {
            parametrosPassados = new Bundle();
        }
        parametrosPassados.putInt (chave, valor);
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
        if(parametrosPassados == null) {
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
        if(parametrosPassados == null) {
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
        if(parametrosPassados == null) {
            parametrosPassados = new Bundle();
        }
        parametrosPassados.putLong(chave, valor);
    }



    /**
     * @param indice indice do parametro desejado
     * @return parametro procurado ou vazio
     */
    public String getParametroPeloIndice(int indice) {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            return b.getString(CHAVE_PARAMETRO + indice);
        }
        return "";
    }

    /**
     * Masks input as DD/MM/AAAA while typing. The watcher writes into et, so it must be added to
     * that same EditText.
     */
    protected TextWatcher retornarTextWatcherData(EditText et) {
        TextWatcher tw = new TextWatcher() {
            private String current = "";
            private String ddmmyyyy = "DDMMAAAA";
            private Calendar cal = Calendar.getInstance();

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText below fires onTextChanged again. Comparing with current stops that
                // second call from reformatting in a loop.
                if (!s.toString().equals(current)) {
                    // Keeps only digits and dots, which drops the slashes and the mask letters.
                    String clean = s.toString().replaceAll("[^\\d.]", "");
                    String cleanC = current.replaceAll("[^\\d.]", "");

                    int cl = clean.length();
                    // The cursor goes after the typed digits plus one per slash already passed.
                    // For example, 3 digits give position 4 ("12/3") and 5 digits give 7.
                    int sel = cl;
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //Fix for pressing delete next to a forward slash
                    if (clean.equals(cleanC)) sel--;

                    // Missing digits are filled from the mask. "123" becomes "123MAAAA", which is
                    // shown as "12/3M/AAAA".
                    if (clean.length() < 8){
                        clean = clean + ddmmyyyy.substring(clean.length());
                    }else{
                        //This part makes sure that when we finish entering numbers
                        //the date is correct, fixing it otherwise
                        int day  = Integer.parseInt(clean.substring(0,2));
                        // Only the first 8 digits are used; any extra digits are dropped.
                        int mon  = Integer.parseInt(clean.substring(2,4));
                        int year = Integer.parseInt(clean.substring(4,8));

                        // Out-of-range values are pulled into range. "01132020" becomes
                        // 01/12/2020, and a year of 0150 becomes 1900.
                        if(mon > 12) mon = 12;
                        cal.set(Calendar.MONTH, mon-1);
                        year = (year<1900)?1900:(year>2100)?2100:year;
                        cal.set(Calendar.YEAR, year);
                        // ^ first set year for the line below to work correctly
                        //with leap years - otherwise, date e.g. 29/02/2012
                        //would be automatically corrected to 28/02/2012

                        day = (day > cal.getActualMaximum(Calendar.DATE))? cal.getActualMaximum(Calendar.DATE):day;
                        clean = String.format("%02d%02d%02d",day, mon, year);
                    }

                    clean = String.format("%s/%s/%s", clean.substring(0, 2),
                            clean.substring(2, 4),
                            clean.substring(4, 8));

                    // sel can drop below zero after the decrement for a deleted slash. It is also
                    // capped to the text length.
                    sel = sel < 0 ? 0 : sel;
                    current = clean;
                    et.setText(current);
                    et.setSelection(sel < current.length() ? sel : current.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}
        };

        return tw;
    }

    /**
     * Treats the digits typed as cents, shifting the value left with each new digit. The watcher
     * writes into et, so it belongs on that same EditText.
     */
    protected TextWatcher retornarTextWatcherValor(EditText et){
        TextWatcher tw = new TextWatcher() {
            private String current = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same guard against the re-entry caused by setText.
                if (!s.toString().equals(current)) {
                    // Only '$', ',' and '.' are removed. Any other character left in the field
                    // makes parseDouble throw NumberFormatException.
                    String clean = s.toString().replaceAll("[$,.]", "");

                    // An empty field counts as 0. "1234" parses as 1234 and is passed on as 12.34.
                    double parsed = Double.parseDouble(clean.equals("")?"0":clean);
                    String formated = Formatador.formataValor(Double.valueOf(parsed / 100));

                    current = formated;
                    et.setText(formated);
                    // The cursor is always moved to the end, so new digits land on the right.
                    et.setSelection(formated.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        };

        return tw;
    }

    protected boolean isConectadoInternet() {
        ConnectivityManager gerenciador = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Null when no network is active. A connection that is still being set up also counts as
        // connected.
        NetworkInfo networkInfo = gerenciador.getActiveNetworkInfo();

        //se há conexão com a internet
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Método para gerar um identificador único a partir de dados do dispositivo
     * @throws SecurityException
     */
    protected String retornaIdentificadorUnico() throws SecurityException {

        //Informa sobre o device do usuário
        final TelephonyManager tm = (TelephonyManager) this.getBaseContext().getSystemService(TELEPHONY_SERVICE);
        String tmDevice, tmSerial, androidId;

        //Obtem a partir do device o device id; o número de série não é lido
        tmDevice = "" + Util.getDeviceId(this);
        // Always the text "null", so this part of the UUID is the same on every device.
        tmSerial = "" + null;
        // The "" + prefix, here and for tmDevice, turns a null value into the text "null" instead
        // of failing in hashCode.
        androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        //Instancia um Object UUID para gerar um identificador universal do usuário
        UUID deviceUIDID = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode()<<32) | tmSerial.hashCode());

        // nanoTime is appended, so repeated calls give different strings. The UUID prefix stays
        // the same while the device ID and ANDROID_ID stay the same.
        Long dataHora = System.nanoTime(); //Obtem o tempo em nanossegundos

        //Retorna a concatenação do UID com data hora em nanotime
        return deviceUIDID.toString()+dataHora;
    }

    /**
     * Recebe uma mensagem para a activity corrente; por padrao nao faz nada.
     */
    public void avisarActivity(long operacaoID, Object ... parametros) {}

    /**
     * Indica o fim de uma operacao; por padrao nao faz nada.
     */
    public void fimServico(long operacaoID, Object ... parametros) {}

}
