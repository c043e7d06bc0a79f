package raldetec.argos.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioSincronizacao;
import raldetec.argos.service.SincronizacaoDadosFTPService;
import raldetec.argos.util.Constantes;

/**
 * Configures and starts SincronizacaoDadosFTPService, shows its messages and stops it when it ends or is
 * cancelled. With ALTERAR_BANCO (set by AlterarBanco after its key check) it downloads the new company in
 * Constantes.empresaDownload/usuarioDownload; otherwise it synchronises the company of the Sincronizacao row.
 */
public class SincronizarDados extends ArgosActionBarActivity {
	private ProgressBar pbProgresso;
	private ScrollView svMensagens;
	private TextView tvMensagens;
	private Button bCancelar;
	private boolean emExecucao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sincronizardados);
		pbProgresso = (ProgressBar) findViewById(R.id.pbProgresso_sincronizardados);
		svMensagens = (ScrollView) findViewById(R.id.svMensagens_sincronizardados);
		tvMensagens = (TextView) findViewById(R.id.tvMensagens_sincronizardados);
		bCancelar = (Button) findViewById(R.id.bCancelar_sincronizardados);

		// While the service runs the button cancels; once it has ended it only returns home.
		bCancelar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!emExecucao) {
					voltarTelaInicial();
				} else if (SincronizacaoDadosFTPService.CANCELAVEL) {
					pararServico();
					Toast.makeText(SincronizarDados.this, "Sincronização cancelada", Toast.LENGTH_SHORT).show();
					voltarTelaInicial();
				} else {
					Toast.makeText(SincronizarDados.this, "Aguarde, os dados estão sendo gravados", Toast.LENGTH_SHORT).show();
				}
			}
		});
		iniciarSincronizacao();
	}

	private void iniciarSincronizacao() {
		boolean alterarBanco = getParametroBoolean("ALTERAR_BANCO");
		String servidor = null, empresa = null, usuario = null, modo = null;
		if (alterarBanco) {
			empresa = Constantes.empresaDownload;
			usuario = Constantes.usuarioDownload;
		} else {
			Cursor c = RepositorioSincronizacao.instance().retornarSincronizacao("servidor", "empresa", "usuario", "modo");
			if (c != null) {
				if (c.moveToFirst()) {
					servidor = c.getString(0);
					empresa = c.getString(1);
					usuario = c.getString(2);
					modo = c.getString(3);
				}
				c.close();
			}
		}
		// A new company (and a row without servidor) uses the company's name followed by IP_DEFAULT_FTP.
		if (servidor == null || servidor.trim().length() == 0) {
			servidor = empresa + Constantes.IP_DEFAULT_FTP;
		}
		// SincronizarDadosFTP logs in as usuario + "." + senha, so empresa and usuario give <empresa>.<usuario>.
		// modo is read as the FTP mode: a value starting with "A" (ativo) is active, anything else passive.
		SincronizacaoDadosFTPService.setDados(Constantes.TIMEOUT_SINCRONIZACAO, servidor.trim(), empresa, usuario,
				modo == null || !modo.trim().toUpperCase().startsWith("A"), false, false, false, false);
		SincronizacaoDadosFTPService.setSincronizarTudo(!alterarBanco);
		SincronizacaoDadosFTPService.setActivity(this);
		SincronizacaoDadosFTPService.setProgressBar(pbProgresso);
		emExecucao = true;
		startService(new Intent(this, SincronizacaoDadosFTPService.class));
	}

	@Override
	public void avisarActivity(long operacaoID, Object... parametros) {
		if (operacaoID == SincronizacaoDadosFTPService.AVISO_SINCRONIZACAO) {
			adicionarMensagem((String) parametros[0]);
		} else if (operacaoID == SincronizacaoDadosFTPService.ERRO_SINCRONIZACAO) {
			Toast.makeText(this, (String) parametros[0], Toast.LENGTH_LONG).show();
		} else if (operacaoID == SincronizacaoDadosFTPService.DESBLOQUEAR_CANCELAR) {
			bCancelar.setEnabled(true);
		}
	}

	@Override
	public void fimServico(long operacaoID, Object... parametros) {
		pararServico();
		if (operacaoID == 1) {
			adicionarMensagem("Sincronização realizada com sucesso!");
		} else if (operacaoID == 2) {
			adicionarMensagem("Os pedidos foram enviados, mas a atualização dos dados não foi recebida.");
		} else if (operacaoID == 3) {
			adicionarMensagem("A atualização dos dados foi recebida, mas os pedidos não foram enviados.");
		} else if (operacaoID == 11) {
			adicionarMensagem("Não foi possível iniciar a sincronização.");
		} else {
			adicionarMensagem("Falha na sincronização. Verifique sua conexão com a internet e tente novamente.");
		}
		bCancelar.setText("Ok");
		bCancelar.setEnabled(true);
	}

	@Override
	public void onBackPressed() {
		// Back does what the button does, and nothing while the button is disabled.
		if (bCancelar.isEnabled()) {
			bCancelar.performClick();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pararServico();
	}

	private void adicionarMensagem(String mensagem) {
		tvMensagens.append(mensagem + "\n");
		svMensagens.post(new Runnable() {
			public void run() {
				svMensagens.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * The service never stops itself. Unregistering first makes messages still queued stop it instead of
	 * reaching this screen.
	 */
	private void pararServico() {
		if (emExecucao) {
			emExecucao = false;
			SincronizacaoDadosFTPService.setActivity(null);
			stopService(new Intent(this, SincronizacaoDadosFTPService.class));
		}
	}

	/**
	 * CLEAR_TOP recreates the home screen, so it adjusts and reloads the bases it finds now.
	 */
	private void voltarTelaInicial() {
		Intent i = new Intent(getApplicationContext(), TelaInicial.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
}
