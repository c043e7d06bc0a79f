// Stands in for the device: starts the app's launcher activity under Robolectric, with the stand-in server running, and prints the screens.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import raldetec.argos.BaseTeste;

/**
 * O inicio do programa: abre a activity MAIN/LAUNCHER do manifesto como o Android abriria e escreve o que cada tela
 * mostra (titulo, botoes, textos), seguindo as telas que ela abre em seguida. Rodar com
 * mvn -q test -Dtest=Iniciar -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Iniciar extends BaseTeste {

	@Test
	public void iniciar() throws Exception {
		ServidorSincronizacao.iniciar();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("raldetec.argos");
		StringBuilder saida = new StringBuilder();
		for (int i = 0; intent != null && intent.getComponent() != null && i < 3; i++) {
			Class<? extends Activity> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity tela = Robolectric.buildActivity(classe, intent).setup().get();
			saida.append("\n== ").append(classe.getSimpleName()).append(" ==\n");
			if (tela instanceof AppCompatActivity)
				saida.append("Titulo: ").append(((AppCompatActivity) tela).getSupportActionBar().getTitle())
						.append(" / ").append(((AppCompatActivity) tela).getSupportActionBar().getSubtitle()).append('\n');
			else
				saida.append("Titulo: ").append(tela.getTitle()).append('\n');
			escrever(tela.getWindow().getDecorView(), saida);
			Dialog dialogo = ShadowDialog.getLatestDialog();
			if (dialogo != null && dialogo.isShowing()) {
				saida.append("-- dialogo --\n");
				escrever(dialogo.getWindow().getDecorView(), saida);
			}
			intent = shadowOf(tela).getNextStartedActivity();
			while (intent != null && intent.getComponent() == null)
				intent = shadowOf(tela).getNextStartedActivity();
		}
		ServidorSincronizacao.parar();
		System.out.println(saida);
	}

	private static void escrever(View v, StringBuilder saida) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			saida.append(v.getClass().getSimpleName().replace("AppCompat", "")).append(": ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				escrever(((ViewGroup) v).getChildAt(i), saida);
	}
}
