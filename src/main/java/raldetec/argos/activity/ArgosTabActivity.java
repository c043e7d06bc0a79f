package raldetec.argos.activity;

import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

import mob10.android.framework.activity.GenericTabActivity;

import raldetec.argos.util.AjusteBanco;
import raldetec.argos.util.Util;

/**
 * Tab screen base that checks the databases on create and again on every resume.
 */
public class ArgosTabActivity extends GenericTabActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AjusteBanco.verificarBancos(this.getApplicationContext());

    }

    @Override
    protected void onResume()  {
        super.onResume();
        AjusteBanco.verificarBancos(this.getApplicationContext());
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
        // Always the text "null", so its hash adds the same value on every device.
        tmSerial = "" + null;
        // "" + turns a null ANDROID_ID or device ID into the text "null" instead of failing in
        // hashCode.
        androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        //Instancia um Object UUID para gerar um identificador universal do usuário
        UUID deviceUIDID = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode()<<32) | tmSerial.hashCode());

        // Appended so each call returns a new string, while the UUID part stays fixed for the
        // device.
        Long dataHora = System.nanoTime(); //Obtem o tempo em nanossegundos

        //Retorna a concatenação do UID com data hora em nanotime
        return deviceUIDID.toString()+dataHora;
    }
}
