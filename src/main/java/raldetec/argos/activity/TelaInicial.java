/*
 * Serves as the app's home screen: onCreate runs the local database adjustment scripts, starts the
 * background service and wires each menu button to its screen behind shared gates kept as static
 * flags in Constantes (first access, suspended user, mandatory sync). onResume re-reads those
 * flags on every return and refreshes parameters, the seller and company shown in the action bar,
 * the last sync time and the version status, then starts the user-data and network-state services.
 * The options menu changes company, deletes the order draft or mails a zipped copy of the orders
 * database. Pending client contact changes are sent one at a time: enviarDadosContatoCliente binds
 * HTTPSService and posts a JSON body, and fimServico, on an OK reply, marks that contact synced
 * and calls enviarDadosContatoCliente again for the next one.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.Date;

import mob10.android.framework.util.ArquivoUtil;
import mob10.android.framework.util.DataUtil;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioDesempenho;
import raldetec.argos.bd.RepositorioInicializacao;
import raldetec.argos.bd.RepositorioOperacoesPedido;
import raldetec.argos.bd.RepositorioParametros;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.bd.RepositorioSincronizacao;
import raldetec.argos.bd.RepositorioSincronizacaoObrigatoria;
import raldetec.argos.bd.RepositorioUsuarioSuspenso;
import raldetec.argos.bd.RepositorioVendedor;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;
import raldetec.argos.service.ArgosService;
import raldetec.argos.service.EnviarDadosUsuarioService;
import raldetec.argos.service.EstadoRedeService;
import raldetec.argos.service.HTTPSService;
import raldetec.argos.util.AjusteBanco;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Notificacao;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class TelaInicial extends ArgosActionBarActivity implements OnClickListener{
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog; each must be distinct or two
	 * dialogs would share one case.
	 */
	private static final int DIALOG_EXCLUIR_RASCUNHO            = 6;
	private static final int DIALOG_PRIMEIRO_ACESSO             = 5;
	private static final int DIALOG_ERRO_GERAL                  = 4;
	private static final int DIALOG_ERROS_INICIALIZACAO 		= 7;
	private static final int DIALOG_FORA_HORARIO_TRABALHO       = 8;
	private static final int DIALOG_SINCRONIZACAO_OBRIGATORIA   = 10;
	private static final int DIALOG_USUARIO_SUSPENSO            = 9;
	
	/**
	 * Options menu item ids matched in onOptionsItemSelected.
	 */
	private static final int MENU_EXCLUIR_RASCUNHO              = 2;
	private static final int MENU_ALTERAR_BANCO                 = 1;
	private static final int MENU_EMAIL_PEDIDOS                 = 3;
	
	
	private Button bMinhaCobranca;
	private Button bIncluirPedido;
	private Button bPesquisarPedido;
	private Button bTabelaPrecos;
	private Button bMeusClientes;
	private Button bMeuDesempenho;
	private Button bRoteiro;
	private Button bSincronizar;
	
	private TextView tvSincronizacao;
	private TextView tvVersao;
	/**
	 * Original layout texts of the two order buttons, captured in onCreate so onResume can restore
	 * them after promotor mode has replaced them.
	 */
	private CharSequence textoIncluirPedido;
	private CharSequence textoPesquisarPedido;
	private String nomeVendedor;

	private String nomeEmpresa;

	/**
	 * Filled in onResume and read later by enviarErroPorEmail as the mail body, so the dialog that
	 * calls it only works after onResume has set it.
	 */
	private String errosInicializacao;
	
	@Override
	public void onCreate(Bundle icicle) {
		// Calls onCreateTelaInicial on the base class rather than the plain onCreate.
		super.onCreateTelaInicial(icicle);
		setContentView(R.layout.telainicial);

		// Reset before the database scripts run; the checks below and at the end of onCreate read
		// whatever value it holds once those scripts are done.
		Constantes.primeiroAcessoApp = false;
		bIncluirPedido = (Button)findViewById(R.id.bIncluirPedido_telainicial);
		// A null transformation method stops the button theme from rewriting the label (such as
		// forcing caps), so the text shows as written, including its line breaks.
		bIncluirPedido.setTransformationMethod(null);
		textoIncluirPedido = bIncluirPedido.getText();
		
		bPesquisarPedido = (Button)findViewById(R.id.bPesquisarPedido_telainicial);
		bPesquisarPedido.setTransformationMethod(null);
		textoPesquisarPedido = bPesquisarPedido.getText();
		
		bTabelaPrecos = (Button)findViewById(R.id.bTabelaPrecos_telainicial);
		bTabelaPrecos.setTransformationMethod(null);
		
		bMeusClientes = (Button)findViewById(R.id.bMeusClientes_telainicial);
		bMeusClientes.setTransformationMethod(null);
		
		bMinhaCobranca = (Button)findViewById(R.id.bMinhaCobranca_telainicial);
		bMinhaCobranca.setTransformationMethod(null);
		
		bMeuDesempenho = (Button)findViewById(R.id.bMeuDesempenho_telainicial);
		bMeuDesempenho.setTransformationMethod(null);
		
		bRoteiro = (Button)findViewById(R.id.bRoteiro_telainicial);
		bRoteiro.setTransformationMethod(null);
		
		bSincronizar = (Button)findViewById(R.id.bSincronizar_telainicial);
		bSincronizar.setTransformationMethod(null);
		
		tvSincronizacao = (TextView)findViewById(R.id.tvUltimaAtualizacao_telainicial);
		tvVersao = (TextView)findViewById(R.id.tvVersao_telainicial);
		
		
		// On failure only the general error dialog is queued; setup continues, so the scripts
		// below still run.
		if(!AjusteBanco.ajustarBancos(getApplicationContext())){
			showDialog(DIALOG_ERRO_GERAL);
		}
		
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			// The Android 9 script runs first on API 28 and above, before the general Argos
			// script, keeping that order on those devices.
			RepositorioInicializacao.instance().executarScriptsAjusteBaseArgos_Android9("Argos.db3");
		}
		//----------------------------------------------------------------------------------------------
	    	// Ajustando o banco de dados argos
	    //----------------------------------------------------------------------------------------------	
		
		RepositorioInicializacao.instance().executarScriptsAjusteBaseArgos("Argos.db3");

		//----------------------------------------------------------------------------------------------
	    	// Ajustando o banco de dados pedidos
	    //----------------------------------------------------------------------------------------------		
		RepositorioInicializacao.instance().executarScriptsAjusteBasePedidos("ArgosPedidos.db3");

		//----------------------------------------------------------------------------------------------
	    	// Ajusta a coluna de múltiplo obrigatório
	    //----------------------------------------------------------------------------------------------	
		if(!Constantes.primeiroAcessoApp){
			// The multiple column adjustment is skipped while no company has been downloaded.
			RepositorioInicializacao.instance().executarAjusteColunaMultiploObrigatorio("Argos.db3", this);
		}
		
		// Any failure to start the service is ignored so the home screen still opens.
		try {
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				startService(new Intent(this, ArgosService.class));
			}
			 else {
			 	startService(new Intent(this, ArgosService.class));
			 }
		 }catch (Exception e){
		 }
		
		// Each guarded button checks the gates in the same order: first access, then suspended
		// user, then mandatory sync; only the first true gate shows its dialog.
		bIncluirPedido.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(Constantes.primeiroAcessoApp) {
					showDialog(DIALOG_PRIMEIRO_ACESSO);
				}else if(Constantes.usuarioSuspenso) {
					showDialog(DIALOG_USUARIO_SUSPENSO);
				}else if(Constantes.sincronizacaoObrigatoria) {
					showDialog(DIALOG_SINCRONIZACAO_OBRIGATORIA);
				}else {
					SituacaoRascunhoEnum sre = RepositorioRascunhoPedido.instance().retornaSituacaoRascunho();
					// With no draft, a new order starts: leftover draft rows are deleted and
					// TELA_PEDIDO is set so the client list opens as the first step of an order;
					// any other state reopens the draft in Pedido with that state.
					if(sre == SituacaoRascunhoEnum.SEM_PEDIDO){
						Constantes.situacaoRascunho = SituacaoRascunhoEnum.NOVO_PEDIDO;
						RepositorioOperacoesPedido.instance().excluirRascunho();
						setParametroBoolean("TELA_PEDIDO", true);
						comecarNovaActivity(MeusClientes.class, false);							
					}else{
						Constantes.situacaoRascunho = sre;
						comecarNovaActivity(Pedido.class, false);							
					}

				}
			}
		});
		
		bPesquisarPedido.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Order search skips the mandatory sync gate, so past orders stay viewable while a
				// sync is pending.
				if(Constantes.primeiroAcessoApp){
					showDialog(DIALOG_PRIMEIRO_ACESSO);
				}else if(Constantes.usuarioSuspenso) {
					showDialog(DIALOG_USUARIO_SUSPENSO);
				}else {
					comecarNovaActivity(ConsultaPedidoActivity.class, false);
				}
			}
		});

		bTabelaPrecos.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Constantes.primeiroAcessoApp) {
					showDialog(DIALOG_PRIMEIRO_ACESSO);
				}else if(Constantes.usuarioSuspenso) {
					showDialog(DIALOG_USUARIO_SUSPENSO);
				}else if(Constantes.sincronizacaoObrigatoria) {
					showDialog(DIALOG_SINCRONIZACAO_OBRIGATORIA);
				}else {
					comecarNovaActivity(ConsultaProdutoActivity.class, false);					
				}
			}
		});
		
		bMeusClientes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(Constantes.primeiroAcessoApp){
					showDialog(DIALOG_PRIMEIRO_ACESSO);
				}else if(Constantes.usuarioSuspenso) {
					showDialog(DIALOG_USUARIO_SUSPENSO);
				}else if(Constantes.sincronizacaoObrigatoria) {
					showDialog(DIALOG_SINCRONIZACAO_OBRIGATORIA);
				}else {
					// Both flags are cleared so the client list opens as a plain list, not as a
					// step of an order or of the agenda.
					setParametroBoolean("TELA_PEDIDO", false);
					setParametroBoolean("TELA_AGENDA", false);
					comecarNovaActivity(MeusClientes.class, false);					
				}
			}
		});
		
		bMeusClientes.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Returning true consumes the long press so no click follows it.
				return true;
			}
		});
		
		bTabelaPrecos.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				// The long press on the price table opens TabelaPrecos directly, without any of
				// the gate checks the normal click applies.
				comecarNovaActivity(TabelaPrecos.class, false);
				return true;
			}
		});
		
		bMinhaCobranca.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(Constantes.primeiroAcessoApp) {
					showDialog(DIALOG_PRIMEIRO_ACESSO); 
				}else if(Constantes.usuarioSuspenso) {
					showDialog(DIALOG_USUARIO_SUSPENSO);  
				}else if(Constantes.sincronizacaoObrigatoria) {
					showDialog(DIALOG_SINCRONIZACAO_OBRIGATORIA); 
				}else {
					comecarNovaActivity(MinhaCobranca.class, false);
				}
			}
		});
		
		bMeuDesempenho.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(Constantes.primeiroAcessoApp) { 
					showDialog(DIALOG_PRIMEIRO_ACESSO); 
				}else if(Constantes.usuarioSuspenso) {
					showDialog(DIALOG_USUARIO_SUSPENSO); 
				}else if(Constantes.sincronizacaoObrigatoria) {
					showDialog(DIALOG_SINCRONIZACAO_OBRIGATORIA); 
				}else {
					// The repository decides which of the two performance screens opens.
					if(RepositorioDesempenho.instance().abreNovaTelaDesempenho()){
						comecarNovaActivity(DesempenhoActivity.class, false);
					}
					else{
						comecarNovaActivity(MeuDesempenho.class, false);		
					}
				}
			}
		});
		
		bRoteiro.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(Constantes.primeiroAcessoApp) { 
					showDialog(DIALOG_PRIMEIRO_ACESSO);
				}else if(Constantes.usuarioSuspenso) {
					showDialog(DIALOG_USUARIO_SUSPENSO);
				}else if(Constantes.sincronizacaoObrigatoria) {
					showDialog(DIALOG_SINCRONIZACAO_OBRIGATORIA); 
				}else {
					comecarNovaActivity(Agenda.class, false);
				}
			}
		});
		
		bSincronizar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The user-data service is started before any gate is checked, so it runs even on
				// first access or for a suspended user.
				Intent serviceIntent = new Intent(TelaInicial.this, EnviarDadosUsuarioService.class);
				TelaInicial.this.startService(serviceIntent);
				if(Constantes.primeiroAcessoApp) {
					showDialog(DIALOG_PRIMEIRO_ACESSO);
				}else if(Constantes.usuarioSuspenso) {
					showDialog(DIALOG_USUARIO_SUSPENSO);
				}else {
					comecarNovaActivity(SincronizarDados.class, false);
				}
			}
		});
		
		// On first access the company screen opens at once; otherwise the permissions in
		// Constantes.PERMISSOES are requested with code 1, which onRequestPermissionsResult
		// handles.
		if(Constantes.primeiroAcessoApp){
			comecarNovaActivity(AlterarBanco.class, false);
		}else{
			if(!possuiPermissoes(Constantes.PERMISSOES)){
				ActivityCompat.requestPermissions(this,
						Constantes.PERMISSOES, 1);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Constantes.activityAberta = this.getClass();
		// The gate flags are recomputed on every resume, so a sync or unblock done on another
		// screen takes effect here; mandatory sync is only enforced while the device is online.
		Constantes.usuarioSuspenso = RepositorioUsuarioSuspenso.instance().isUsuarioSuspenso();
		Constantes.sincronizacaoObrigatoria = isConectadoInternet() && 
												RepositorioSincronizacaoObrigatoria.instance().isSincronizacaoObrigatoria();
		Cursor c = null;
		if(Constantes.primeiroAcessoApp) {
			tvSincronizacao.setText("");
		}else {
			if(Constantes.situacaoRascunho == SituacaoRascunhoEnum.EXIBIR_PEDIDO){
				// A draft left in the view-only state is deleted when the home screen comes back.
				RepositorioOperacoesPedido.instance().excluirRascunho();
			}
			
			c = null;
			// Parameters are loaded here, before anything below reads the Parametros fields.
			RepositorioParametros.instance().carregarParametros();
			
			// In promotor mode the buttons are hidden here; otherwise they are shown again with
			// their original texts.
			if(Parametros.Pedido_ModoPromotor){
				bMeuDesempenho.setVisibility(View.INVISIBLE);
				findViewById(R.id.ivMeuDesempenho_telainicial).setVisibility(View.INVISIBLE);
				bMinhaCobranca.setVisibility(View.INVISIBLE);
				findViewById(R.id.ivMinhaCobranca_telainicial).setVisibility(View.INVISIBLE);
				bIncluirPedido.setText("Incluir\nVisita");
				bPesquisarPedido.setText("Pesquisar\nVisitas");
			}else{
				bMeuDesempenho.setVisibility(View.VISIBLE);
				findViewById(R.id.ivMeuDesempenho_telainicial).setVisibility(View.VISIBLE);
				bMinhaCobranca.setVisibility(View.VISIBLE);
				findViewById(R.id.ivMinhaCobranca_telainicial).setVisibility(View.VISIBLE);
				bIncluirPedido.setText(textoIncluirPedido);
				bPesquisarPedido.setText(textoPesquisarPedido);
			}
			
			// Seller, company and codes are cleared first so values from a previously selected
			// company never remain when the new database has no row.
			nomeEmpresa = null;
			nomeVendedor = null;
			tvSincronizacao.setText("");
			Constantes.codigoVendedor = "";
			Constantes.codigoClienteRoteiro = null;
			// Column 0 is the seller name and column 1 the seller code; only the first row is
			// used.
			c = RepositorioVendedor.instance().retornarInformacoesVendedorPorGrupo(null,RepositorioVendedor.COL_Nome,RepositorioVendedor.COL_Codigo);
			if(c!=null){
				if(c.moveToFirst()){
					nomeVendedor = c.getString(0);
					Constantes.codigoVendedor = c.getString(1);
				}
				c.close();
			}
			nomeEmpresa = Parametros.Geral_NomeEmpresa;
			c = RepositorioSincronizacao.instance().retornarSincronizacao("ultimaAtualizacao");
			if(c!=null){
				if(c.moveToFirst()){
					// The stored text is parsed with the year-first pattern and shown day-first;
					// with no row the label stays empty.
					Date ultimaAtualizacao = mob10.android.framework.util.DataUtil.transformaDate(c.getString(0), "yyyy-MM-dd HH:mm:ss");
					tvSincronizacao.setText(DataUtil.formataData(ultimaAtualizacao, "dd/MM/yyyy HH:mm:ss")); 
				}
				c.close();
			}
			
			// monta a notificacao de pedidos
			notificacaoPedidos();

			errosInicializacao = RepositorioInicializacao.instance().retornarErroFormatado();
			// A null or empty formatted error skips the dialog.
			if(errosInicializacao!=null && errosInicializacao.length()>0){
				showDialog(DIALOG_ERROS_INICIALIZACAO);
			}
		}
		
		try {
			// Any failure reading the package info leaves an error text in place of the version.
			Constantes.VERSAO_ARGOS = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Constantes.VERSAO_ARGOS = "Erro ao detectar versão";
		}

		tvVersao.setText("Versão: "+Constantes.VERSAO_ARGOS);
		
		// The version turns red when it is older than the one stored from the market check; in
		// every other case, first access included, it is black and the outdated-version
		// notification is cancelled.
		if(!Constantes.primeiroAcessoApp && Util.versaoDesatualizada(Constantes.VERSAO_ARGOS, RepositorioSincronizacao.instance().retornarVersaoArgosMarket())){
			tvVersao.setTextColor(Color.RED);
		}else{
			tvVersao.setTextColor(Color.BLACK);
			Notificacao.cancelaNotificacaoVersaoArgos(getApplicationContext());
		}
		
		// Showing this dialog blocks the screen, because its only button finishes the activity.
		if(!Util.isHorarioTrabalho())
			showDialog(DIALOG_FORA_HORARIO_TRABALHO);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The seller and company appear only when both were found; otherwise a prompt to add a
		// company is shown.
		if(nomeVendedor!=null && nomeEmpresa!=null){
			getSupportActionBar().setTitle(nomeVendedor);
			getSupportActionBar().setSubtitle(nomeEmpresa);
			
		}
		else{

			getSupportActionBar().setTitle("Argos");
			getSupportActionBar().setSubtitle("Adicione uma empresa");			
		}
		try{
			startService(new Intent(this, EnviarDadosUsuarioService.class));
		}catch (Exception e) {}
		
		try{
			// With no row, empresa and usuario stay null and are still handed to the network-state
			// service before it starts.
			Cursor cursor = RepositorioSincronizacao.instance().retornarSincronizacao("empresa","usuario");
			String empresa=null,usuario=null;
			if(cursor!=null){
				if(cursor.moveToFirst()){
					empresa = cursor.getString(0);
					usuario = cursor.getString(1);
				}
				cursor.close();
			}
			EstadoRedeService.setHost(empresa, usuario);
			startService(new Intent(this, EstadoRedeService.class));
		}catch (Exception e) {}
		
		try{
			// Contact upload runs only when the days parameter is positive; any exception is
			// ignored.
			if(Parametros.Pedido_DiasAtualizacaoCliente > 0)
				enviarDadosContatoCliente(this);
		}catch(Exception ex){}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String tituloMenu;
		
		// On first access only the company item is offered, titled as adding rather than changing.
		if(Constantes.primeiroAcessoApp) {
			tituloMenu = "Adicionar empresa";
		}else {
			menu.add(Menu.NONE, MENU_EXCLUIR_RASCUNHO, Menu.NONE, "Excluir Rascunho").setIcon(R.drawable.excluir_rascunho);
			menu.add(Menu.NONE, MENU_EMAIL_PEDIDOS, 1, "Email suporte").setIcon(R.drawable.email_menu);
			tituloMenu = "Alterar empresa";
		}
		menu.add(Menu.NONE, MENU_ALTERAR_BANCO, Menu.NONE, tituloMenu).setIcon(R.drawable.trocar_empreasa);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		switch(menuId){
			case MENU_ALTERAR_BANCO:
				comecarNovaActivity(AlterarBanco.class, false);
			return true;
			case MENU_EXCLUIR_RASCUNHO:
				showDialog(DIALOG_EXCLUIR_RASCUNHO);
			return true;
			case MENU_EMAIL_PEDIDOS:
				enviarBasePedidosPorEmail();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * With showDialog, onCreateDialog runs once per id and the dialog is reused afterwards, so
	 * texts built here, such as the work-hours interval, are computed only on first display; an
	 * unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog erro = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The shared builder is only used by the suspended-user and mandatory-sync cases.
		builder.create();
		AlertDialog dialog = null;
		switch(id){
			case DIALOG_ERROS_INICIALIZACAO:
				erro = new AlertDialog.Builder(this).create();
				erro.setTitle("Erros não enviados");
				erro.setMessage("Existem erros não enviados ao suporte. Deseja enviar agora?");
				erro.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						enviarErroPorEmail();
					      
					}
				});
				erro.setButton(DialogInterface.BUTTON_NEGATIVE, "Não", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				dialog = erro;
				break;
			case DIALOG_ERRO_GERAL:
				erro = new AlertDialog.Builder(this).create();
				erro.setTitle("ERRO GERAL!");
				erro.setMessage("Ocorreu um erro geral, tente sair do aplicativo e abri-lo novamente. Caso o erro persista, vá para a tela de alterar empresa para restaurar o backup.");
				erro.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = erro;
				break;
			case DIALOG_PRIMEIRO_ACESSO:
				erro = new AlertDialog.Builder(this).create();
				erro.setTitle("Primeiro acesso");
				erro.setMessage("Você deve fazer o download de uma empresa para utilizar o Argos");
				erro.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = erro;
				break;
			case DIALOG_USUARIO_SUSPENSO:
				builder.setTitle("Usuário bloqueado");
				builder.setMessage("Usuário bloqueado. Entre em contato com sua Empresa.");
				dialog = builder.create();
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				break;
			case DIALOG_SINCRONIZACAO_OBRIGATORIA:
				builder.setTitle("Sincronização obrigatória");
				builder.setMessage("Você precisa sincronizar para continuar trabalhando.");
				dialog = builder.create();
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				break;
			case DIALOG_EXCLUIR_RASCUNHO:
				AlertDialog excluirRascunho = new AlertDialog.Builder(this).create();
				excluirRascunho.setTitle("Exclusão do rascunho");
				excluirRascunho.setMessage("Deseja realmente excluir o pedido que está no rascunho?");
				excluirRascunho.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						RepositorioOperacoesPedido.instance().excluirRascunho();						
					}
				});
				excluirRascunho.setButton(DialogInterface.BUTTON_NEGATIVE, "Não", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				});
				dialog = excluirRascunho;
			break;
			case DIALOG_FORA_HORARIO_TRABALHO:
				AlertDialog.Builder foraHorarioTrabalho = new AlertDialog.Builder(this);
				foraHorarioTrabalho.setTitle("Fora do horário de trabalho");
				foraHorarioTrabalho.setMessage("Você não pode utilizar o Argos agora, pois está fora do horário de trabalho " + Util.intervaloTrabalhoFormatado());
				AlertDialog alertDialog = foraHorarioTrabalho.create();
				// Not cancelable, so back cannot dismiss it; Ok finishes the activity instead of
				// closing the dialog.
				alertDialog.setCancelable(false);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();						
					}
				});
				dialog = alertDialog;
				break;
		}
		return dialog;
	}
	
	/**
	 * Copies the orders database into the app's external files folder under argos/bkp/<company>/
	 * and zips it there, returning the zip path. Any old backup copy is deleted first; a failed
	 * copy or zip throws an Exception with no message, which the caller shows as a toast.
	 */
	private String ziparPedidosSDCard()throws Exception{
		String dirArgos = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/argos/bkp/" + Parametros.Geral_NomeEmpresa+"/";
		
		new File(dirArgos).mkdirs();
		
		ArquivoUtil.excluirArquivo(dirArgos + "PedidosBackup.db3");
		if(!ArquivoUtil.copiaArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.db3", dirArgos + "PedidosBackup.db3"))
			throw new Exception();
		
		String origem = dirArgos + "PedidosBackup.db3";
		String destino = dirArgos + "PedidosBackup.zip";
				
		if(!ArquivoUtil.zipUnicoArquivo(origem, destino))
			throw new Exception();
		
		return destino;
	}
	
	/**
	 * Sends the zipped orders database as an attachment; the FileProvider authority is the package
	 * name plus ".provider" and must match the provider declared for the app, or getUriForFile
	 * throws.
	 */
	private void enviarBasePedidosPorEmail() {
		try {
			String caminhoZip = ziparPedidosSDCard();

            Uri uri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider",
                    new File(caminhoZip));

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/html");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"suporte@suporte.example"});
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ARGOS - Base de pedidos - " + Parametros.Geral_NomeEmpresa+"."+nomeVendedor);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Segue base de pedidos em anexo.");
			startActivity(sendIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(TelaInicial.this, "Você não possui cliente de e-mail instalado.", Toast.LENGTH_SHORT).show();    
		} catch (Throwable e) {
		    Toast.makeText(TelaInicial.this, "Ocorreu um erro: "+e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Mails the initialization errors collected in onResume to support.
	 */
	private void enviarErroPorEmail() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("message/rfc822");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"suporte@suporte.example"});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ARGOS - Erros inicialização");									
		sendIntent.putExtra(Intent.EXTRA_TEXT,errosInicializacao);
		try {
			// The error log is deleted before the mail activity starts, so it is already removed
			// even when no mail app can take the intent.
			RepositorioInicializacao.instance().excluirLogErro("Argos.db3");
			startActivity(sendIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(TelaInicial.this, "Você não possui cliente de e-mail instalado", Toast.LENGTH_SHORT).show();
		} catch (Throwable e) {
		    Toast.makeText(TelaInicial.this, "Ocorreu um erro: "+e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Unbinds the contact upload connection, if any, before the activity is destroyed.
		desvincularServico();
		super.onDestroy();
	}

	/**
	 * Unbinds and clears mConnection; the null check makes repeated calls do nothing, and an
	 * unbind failure, such as for a connection already unbound in fimServico, is ignored.
	 */
	private void desvincularServico() {
		if(mConnection != null){
			try {
				unbindService(mConnection);
			} catch (Exception e) {
			}
			mConnection = null;
		}
	}

	/**
	 * Returns false at the first permission not yet granted; below API 23 the loop is skipped and
	 * the result is always true, as is any call with no permissions.
	 */
	public boolean possuiPermissoes(String... permissions) {
		String permission = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String perm : permissions) {
				if (ContextCompat.checkSelfPermission(this, perm)
						!= PackageManager.PERMISSION_GRANTED) {
					permission = perm;
					break;
				}
			}
		}
		return permission == null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				boolean permissaoNegada = true;
				// A null or empty result counts as denied; otherwise a single non-granted entry is
				// enough, so for three results with one denied the toast shows.
				if (grantResults != null && grantResults.length > 0) {
					permissaoNegada = false;
					for (int i=0; i<grantResults.length; i++) {
						if (grantResults[i]!= PackageManager.PERMISSION_GRANTED)
							permissaoNegada = true;
					}
				}

				if(permissaoNegada){
					Toast.makeText(this,
							"Todas as permissões são necessárias para " +
									"utilização do aplicativo", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	
	/**
	 * Shared between enviarDadosContatoCliente, which binds and fills these, and fimServico, which
	 * reads the reply for the client code stored here.
	 */
	HTTPSService mService;
	ServiceConnection mConnection;
	String codigoClienteAtualizado;
	/**
	 * Handles the reply of the contact upload: the service is cancelled and unbound first, each
	 * step's failure ignored. Only httpCode 1 with a body of OK, ignoring case and surrounding
	 * spaces, marks the contact synced and starts the next upload; any other reply stops the
	 * chain, leaving the contact pending.
	 */
	@Override
	public void fimServico(long httpCode, Object... response) {		
		try{
			mService.cancelarServico();
		}catch (Exception e) {			
		}
		
		try {		
			unbindService(mConnection);
		} catch (Exception e) {			
		}
		
		try{
			String resposta = (String)response[0];
			if(httpCode==1 && resposta.trim().equalsIgnoreCase("OK")){
				RepositorioCliente.instance().contatoClienteSincronizado(codigoClienteAtualizado);
				// Chains the uploads: the next call reads the next pending contact, so three
				// pending contacts take three round trips, and the chain ends when the cursor
				// returns no row.
				enviarDadosContatoCliente(TelaInicial.this);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	// Escapa barras, aspas e quebras de linha para montar o JSON manualmente
	private static String escaparJson(String valor) {
		if (valor == null)
			return null;
		return valor.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}
	
	/**
	 * Reads the first pending contact (columns 0 to 4: client code, contact name, mobile, e-mail,
	 * unique id) and, only if one exists, binds HTTPSService to post it. The client code is
	 * cleared first so fimServico never confirms a code from an earlier call.
	 */
	private void enviarDadosContatoCliente(final ArgosActionBarActivity activity) {
		codigoClienteAtualizado = null;
		Cursor cursor = RepositorioCliente.instance().retornarContatoClienteParaEnviar();
		String contato = null, celular = null, email = null, uuidContato = null;
		if(cursor!=null){
			if(cursor.moveToFirst()){
				codigoClienteAtualizado = cursor.getString(0);
				contato = cursor.getString(1);
				celular = cursor.getString(2);
				email = cursor.getString(3);
				uuidContato = cursor.getString(4);
			}
			cursor.close();
		}

		if(codigoClienteAtualizado!=null){
			// Final copies are needed because the anonymous connection class below can only
			// capture final locals.
			final String contatoFinal = contato;
			final String celularFinal = celular;
			final String emailFinal = email;
			final String uuidContatoFinal = uuidContato;
			// Any earlier connection is released before mConnection is replaced, so only one
			// binding is held.
			desvincularServico();
			mConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName className, IBinder service) {
					// The binder is cast to the service's own binder type to reach the service
					// instance directly.
					HTTPSService.SincronizarBinder binder = (HTTPSService.SincronizarBinder) service;
					mService = binder.getService();
					try {
						// Company and user are read again when the connection comes up; an empty
						// cursor throws here and is caught below, so nothing is sent.
						Cursor c = RepositorioSincronizacao.instance().retornarSincronizacao("empresa","usuario");
						c.moveToFirst();
						String empresa = c.getString(0);
						String usuario = c.getString(1);
						c.close();
						new GsonBuilder().setDateFormat("MM/dd/yyyy HH:mm:ss").create();
						// The JSON is built by hand, each value passed through escaparJson so
						// quotes, backslashes and line breaks in the data keep the text valid.
						String json = "{ " +
								"\"Empresa\": \"" + escaparJson(empresa) + "\", " +
								" \"Usuario\": \"" + escaparJson(usuario) + "\", " +
								" \"CodigoCliente\": \"" + escaparJson(codigoClienteAtualizado) + "\", " +
								" \"NomeContato\": \"" + escaparJson(contatoFinal) + "\", " +
								" \"Celular\": \"" + escaparJson(celularFinal) + "\", " +
								" \"email\": \"" + escaparJson(emailFinal) + "\", " +
								" \"identificadorUnico\": \"" + escaparJson(uuidContatoFinal) + "\" }";
						// The activity is passed to the service along with the body; fimServico in
						// this class reads the reply code and text.
						mService.executarOperacao(activity, "https://servidor.example/ArgosWS/android/AtualizarContatoCliente.asp", json);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				public void onServiceDisconnected(ComponentName arg0) {
				}
			};
			// BIND_AUTO_CREATE creates the service if it is not already running; the upload starts
			// only once onServiceConnected is called.
			bindService(new Intent(this, HTTPSService.class), mConnection, Context.BIND_AUTO_CREATE);
		}
	}
}
