/*
 * Shows one client's details in three tabs (general data, credit conditions and order history) and
 * offers actions on that client and on its past orders. onCreate reads the client code and launch
 * options and wires the buttons, while onResume reloads the client fields and the order list each
 * time the screen comes to the front. Tapping an order stores its number in
 * numeroPedidoSelecionado, and the menu, confirmation and repeat dialogs all read that field
 * later. Dialogs go through the managed showDialog, onCreateDialog and onPrepareDialog cycle, so
 * per-order text is refreshed in onPrepareDialog rather than only at creation.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioFormaPagamento;
import raldetec.argos.bd.RepositorioOperacoesPedido;
import raldetec.argos.bd.RepositorioPedido;
import raldetec.argos.bd.RepositorioPrazo;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.bd.RepositorioSituacaoCliente;
import raldetec.argos.entity.AcaoMenuPedido;
import raldetec.argos.entity.dominio.RepetirPrecoEnum;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.CpfCnpj;
import raldetec.argos.util.EmailPedido;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

/**
 * Tab activity built on ArgosTabActivity, whose getParametro*, setParametroString and
 * comecarNovaActivity helpers are used here to read options and to open other screens.
 */
public class DetalhesCliente extends ArgosTabActivity {
	private TabHost mTabHost;
	private ListView lvListaPedidos;

	/**
	 * Set in onCreate and used by every repository query in this class, so it must be read before
	 * onResume runs; Android calls onResume after onCreate.
	 */
	private String codigoCliente;
	
	/**
	 * Rebuilt on every onResume; its indexes match the list rows, which is why the click handler
	 * looks items up by position.
	 */
	private ArrayList<HashMap<String, String>> alListaPedidos;
	/**
	 * True when this screen was opened from the order screen: Vender and Cobranças are hidden,
	 * Duplicar skips the draft warning, and comecarTelaPedido finishes instead of starting a new
	 * order screen.
	 */
	boolean telaPedido = false;
	
	private int itemSelecionado = 0;
	/**
	 * Number of the last tapped order; the menu title, the draft confirmation, repetition and
	 * sharing all read it, so it must be set before any of those dialogs is shown.
	 */
	private String numeroPedidoSelecionado = "";
	/**
	 * Filled by duplicarPedidoParaRascunho and passed to the repeat dialog setup; if the lookup
	 * finds no row, the value from the previous repetition is kept.
	 */
	private String tabelaPedidoDuplicado;
	private String ufPedidoDuplicado;
	
	/**
	 * These values must equal the positions of the entries in the acoes array built in
	 * onCreateDialog, because the menu click handler compares the tapped index against them.
	 */
	private static final int MENU_OPCOES_EXIBIR = 0;
	private static final int MENU_OPCOES_DUPLICAR = 1;
	private static final int MENU_OPCOES_EMAIL = 2;
	private static final int MENU_OPCOES_ENVIARWHATSAPP = 3;
	
	/**
	 * Each id has one case in onCreateDialog; ids 5 and 8 also get special handling in
	 * onPrepareDialog, and every other id just has its title reset there.
	 */
	private static final int DIALOG_MENU_OPCOES = 0;
	private static final int DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO_PARA_DUPLICAR = 1;
	private static final int DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO_PARA_VENDER = 2;
	private static final int DIALOG_MENU_OPCOES_REPETIR = 5;
	private static final int DIALOG_ERRO_REPETIR = 6;
	private static final int DIALOG_ERRO_CLIENTE = 7;
	private static final int DIALOG_ATUALIZAR_CLIENTE = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detalhescliente);

		// Read before any button is configured, because it decides whether Vender and Cobranças
		// are shown.
		telaPedido = getParametroBoolean("TELA_PEDIDO");
		
		Resources res = getResources(); // Resource object to get Drawables
	    mTabHost = getTabHost();  // The activity TabHost
	    TabHost.TabSpec spec;  // Reusable TabSpec for each tab
		
	    // Abas
	    spec = mTabHost.newTabSpec("tab_dados").setIndicator("Dados", res.getDrawable(R.drawable.ic_tab_aba_cliente)).setContent(R.id.scDadosGerais_meusclientes);
	    mTabHost.addTab(spec);
	    
	    spec = mTabHost.newTabSpec("tab_condicoes").setIndicator("Condições", res.getDrawable(R.drawable.ic_tab_aba_condicoes)).setContent(R.id.rlCondicoes_meusclientes);
	    mTabHost.addTab(spec);
	    
	    spec = mTabHost.newTabSpec("tab_pedidos").setIndicator("Pedidos", res.getDrawable(R.drawable.ic_tab_aba_pedido)).setContent(R.id.rlPedidos_detalhescliente);
	    mTabHost.addTab(spec);
	    
	    // Condições
		verificaCondicoesTela();
		
		// Read after the tabs are built; the listeners below capture the field, not this value, so
		// later reads see whatever it holds then.
		codigoCliente = getParametroString("CODIGO_CLIENTE");
		
		// Lista Pedidos
		lvListaPedidos = (ListView) findViewById(R.id.lvPedidos_detalhescliente);

		
		// OnClickListener para a selecao do pedido e apresentacao do menu
		lvListaPedidos.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			// Relies on alListaPedidos having been filled by onResume; position 0 is the first row
			// returned by the order query.
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
				itemSelecionado= position;
				
				HashMap<String, String> item = alListaPedidos.get(itemSelecionado);
				numeroPedidoSelecionado = item.get("numero");

				// The managed dialog is built once, so the title carrying the new order number is
				// applied again in onPrepareDialog on each showing.
				showDialog(DIALOG_MENU_OPCOES);
			}
		});
		
		Button bVender = (Button) findViewById(R.id.bVender_detalhescliente); 
		
		if (telaPedido) {
			// INVISIBLE keeps the button's space in the layout, so the other views do not shift.
			bVender.setVisibility(Button.INVISIBLE);
		} else {
			bVender.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					// Any draft state other than SEM_PEDIDO means an unsaved order exists, so the
					// user must confirm its deletion before venderPedido clears it.
					if (RepositorioRascunhoPedido.instance().retornaSituacaoRascunho() != SituacaoRascunhoEnum.SEM_PEDIDO) {
						showDialog(DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO_PARA_VENDER);
					} else {
						venderPedido();
					}
				}
			}
			);
		}
		
		// Cobranca
		Button bCobrancas = (Button) findViewById(R.id.bCobrancas_detalhescliente);
		// Checked in order: an option value of -1, promoter mode, or opening from the order screen
		// each hides the button, and only when none applies is it shown and wired to open
		// MinhaCobranca for this client.
		if (getParametroInt("APRESENTAR_BOTAO_COBRANCA") == -1) {
			bCobrancas.setVisibility(Button.INVISIBLE);
		} else if (Parametros.Pedido_ModoPromotor) {
			bCobrancas.setVisibility(Button.INVISIBLE);
		} else if (telaPedido) {
			bCobrancas.setVisibility(Button.INVISIBLE);
		} else {
			bCobrancas.setVisibility(Button.VISIBLE);
			
			bCobrancas.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("CODIGO_CLIENTE", codigoCliente);

					comecarNovaActivity(MinhaCobranca.class, false, b);
				}
			}
			);
		}
		
		// When contacts must be updated periodically, the contact name comes from
		// retornarContatoCliente instead of the client record; carregarCliente writes the record's
		// contact only when this value is 0, so the two sources do not overwrite each other.
		if (Parametros.Pedido_DiasAtualizacaoCliente > 0) {
			Cursor c = RepositorioCliente.instance().retornarContatoCliente(codigoCliente);
			
			if (c != null) {
				if (c.moveToFirst()) {
					((TextView) findViewById(R.id.tvNomeContato1_detalhescliente)).setText(c.getString(0));
				}
				
				// Closed whether or not a row was found, so the cursor is released on both paths.
				c.close();
			}
			
			Button bAtualizarContato = (Button) findViewById(R.id.bAtualizarContato_detalhescliente); 
			bAtualizarContato.setVisibility(Button.VISIBLE);
		
			bAtualizarContato.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						showDialog(DIALOG_ATUALIZAR_CLIENTE);					
					}
				}
			);		
		}
	}
		
	/**
	 * Fills every field of the data and conditions tabs from the first row of
	 * listarClientesPorCodigo. A null cursor leaves the screen unchanged with no message; a cursor
	 * with no rows shows DIALOG_ERRO_CLIENTE instead.
	 */
	private void carregarCliente() {
		Cursor c = RepositorioCliente.instance().listarClientesPorCodigo(codigoCliente);
		
		if (c != null) {
			if (c.moveToFirst()) {
				((TextView) findViewById(R.id.tvCliente_detalhescliente)).setText(codigoCliente + " - " + c.getString(RepositorioCliente.POS_RazaoSocial));
				((TextView) findViewById(R.id.tvNomeFantasia_detalhescliente)).setText(c.getString(RepositorioCliente.POS_NomeFantasia));
				((TextView) findViewById(R.id.tvEndereco_detalhescliente)).setText(c.getString(RepositorioCliente.POS_Endereco) + ", " + c.getString(RepositorioCliente.POS_Bairro) + " - " + c.getString(RepositorioCliente.POS_Cidade));
			
				TextView tvFone = (TextView) findViewById(R.id.tvFone_detalhescliente);				
				String telefone = c.getString(RepositorioCliente.POS_Telefone);
				
				// Values of 16 or more characters are shown as two halves: for 16 characters the
				// split is at index 8, for 17 characters at index 8 too (17 / 2 = 8), giving 8 and
				// 9 characters.
				if (telefone != null && telefone.length() >= 16) {
					tvFone.setText(telefone.substring(0, telefone.length() / 2) + " / " + telefone.substring(telefone.length() / 2, telefone.length()));
				} else {
					tvFone.setText(telefone);					
				}
				
				// Any exception from the e-mail lookup is swallowed, leaving the e-mail field with
				// whatever text it already had.
				try {
					String email = RepositorioCliente.instance().retornarEmailCliente(codigoCliente);
					((TextView) findViewById(R.id.tvEmail_detalhescliente)).setText(email);
				} catch (Exception e) {
					
				}
				
				TextView tvSituacao = (TextView) findViewById(R.id.tvSituacao_detalhescliente);
				String situacao = RepositorioSituacaoCliente.instance().consultarDescricaoSituacao(c.getString(RepositorioCliente.POS_SituacaoCredito));
				
				if (situacao != null) {
					// The background colour is chosen by the exact description text; any other
					// description, or null, keeps the current background while the text is still
					// set.
					if (situacao.equals("Liberado")) {
						findViewById(R.id.rlLabelSituacao_detalhescliente).setBackgroundResource(R.color.new_corSituacaoLiberadoCliente);
					} else if (situacao.equals("Cortado")) {
						findViewById(R.id.rlLabelSituacao_detalhescliente).setBackgroundResource(R.color.new_corSituacaoCortadoCliente);
					} else if (situacao.equals("Bloqueado")) {
						findViewById(R.id.rlLabelSituacao_detalhescliente).setBackgroundResource(R.color.new_corSituacaoBloqueadoCliente);
					}
				}
				
				tvSituacao.setText(situacao);				
				
				TextView tvUltimaCompra = (TextView) findViewById(R.id.tvUltimaCompra_detalhescliente);
				String ultimaCompra = c.getString(RepositorioCliente.POS_DataUltimaCompra);
				
				// Empty and "0" values are skipped so no date is shown; a value that fails to
				// parse only prints the stack trace and also leaves the field as it was.
				if (ultimaCompra != null && !ultimaCompra.equals("") && !ultimaCompra.equals("0")) {

					// Parses the stored timestamp and reformats only the day, month and year, for
					// example a stored 2020-03-07 value becomes 07/03/2020.
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");				
					SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
					
					try {
						tvUltimaCompra.setText(sdf2.format(sdf1.parse(ultimaCompra)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
				TextView tvEmAberto = (TextView) findViewById(R.id.tvEmAberto_detalhescliente);
				String emAberto = c.getString(RepositorioCliente.POS_SaldoDevedor);
				// Missing or empty balances show the literal R$ 0.00 instead of going through
				// Formatador.
				if (emAberto != null && !emAberto.equals("")) {
					tvEmAberto.setText("R$ " + Formatador.formataValor(emAberto));
				} else {
					tvEmAberto.setText("R$ " + "0.00");
				}
			
				((TextView) findViewById(R.id.tvCNPJ_detalhescliente)).setText((new CpfCnpj(c.getString(RepositorioCliente.POS_Cnpj))).getCpfCnpj());
				
				TextView tvInscricao = (TextView) findViewById(R.id.tvInscricao_detalhescliente);
				String inscricao = c.getString(RepositorioCliente.POS_InscricaoEstadual);
				
				// Only 14-character values are masked; for example 12345678901234 becomes
				// 12.3.456.7890123-4, and any other length, or a 14-character value with
				// non-digits, is shown unchanged.
				if(inscricao != null && inscricao.length() == 14) {
				      // aplica a mascara XX.X.XXX.XXXXXXX-X
					inscricao = inscricao.replaceAll("([0-9]{2})" +
				                "([0-9]{1})" +
				                "([0-9]{3})" +
				                "([0-9]{7})" +
				                "([0-9]{1})", "$1\\.$2\\.$3\\.$4-$5");
					
				}
				tvInscricao.setText(inscricao);
				
				((TextView) findViewById(R.id.tvSegmento_detalhescliente)).setText(c.getString(RepositorioCliente.POS_RamoSegmento));
					
				TextView tvDataCadastro = (TextView) findViewById(R.id.tvDataCadastro_detalhescliente);
			
				String data1 = c.getString(RepositorioCliente.POS_DataCadastro);
				// Same rules as the last-purchase date: empty or "0" leaves the field blank, and a
				// parse failure is only logged.
				if (data1 != null && !data1.equals("") && !data1.equals("0")) {

					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");				
					SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
					
					try {
						tvDataCadastro.setText(sdf2.format(sdf1.parse(data1)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
					
				TextView tvLimite = (TextView) findViewById(R.id.tvLimite_detalhescliente);
				String limite = c.getString(RepositorioCliente.POS_LimiteCredito);
				if (limite != null && !limite.equals("")) {
					tvLimite.setText("R$ " + Formatador.formataValor(limite));
				} else {
					tvLimite.setText("R$ 0.00");
				}
				
				TextView tvDisponivel = (TextView) findViewById(R.id.tvDisponivel_detalhescliente);
				String disponivel = c.getString(RepositorioCliente.POS_DisponivelCredito);
				if (disponivel != null && !disponivel.equals("")) {					
					tvDisponivel.setText("R$ " + Formatador.formataValor(disponivel));
				} else {
					tvDisponivel.setText("R$ 0.00");
				}

				((TextView) findViewById(R.id.tvPrazoPadrao_detalhescliente)).setText(RepositorioPrazo.instance().consultarDescricaoPrazo(c.getString(RepositorioCliente.POS_PrazoPadrao)));
				((TextView) findViewById(R.id.tvFormaPagamentoPadrao_detalhescliente)).setText(RepositorioFormaPagamento.instance().consultarDescricaoFormaPagamento(c.getString(RepositorioCliente.POS_FormaPagamentoPadrao)));

				((TextView) findViewById(R.id.tvObservacoes_detalhescliente)).setText(c.getString(RepositorioCliente.POS_Observacao));
				
				TextView tvNomeContato1 = (TextView) findViewById(R.id.tvNomeContato1_detalhescliente);
				String contato = c.getString(RepositorioCliente.POS_Contato1);
				// Written only when contacts are not periodically updated; otherwise onCreate
				// already filled this view from retornarContatoCliente and it must not be
				// replaced.
				if (contato != null && Parametros.Pedido_DiasAtualizacaoCliente == 0) {
					tvNomeContato1.setText(contato);
				}
				
				((TextView) findViewById(R.id.tvAniversarioContato1_detalhescliente)).setText(DataUtil.formataData(DataUtil.transformaDate(c.getString(RepositorioCliente.POS_AniversarioContato1), "yyyy-MM-dd hh:mm:ss"), "dd/MM"));
				((TextView) findViewById(R.id.tvNomeContato2_detalhescliente)).setText(c.getString(RepositorioCliente.POS_Contato2));
				((TextView) findViewById(R.id.tvAniversarioContato2_detalhescliente)).setText(DataUtil.formataData(DataUtil.transformaDate(c.getString(RepositorioCliente.POS_AniversarioContato2), "yyyy-MM-dd hh:mm:ss"), "dd/MM"));				
			
			} else {
				// Reached when the client code matches no row; the fields keep their layout
				// defaults behind the message.
				showDialog(DIALOG_ERRO_CLIENTE);
			}
			
			c.close();
		}
		
	}

	@Override
	protected void onResume() {
		// Runs on first display and on every return, so client data and the order history reflect
		// changes made in other screens, such as a newly saved order.
		super.onResume();
		
		// Records this activity's class in a shared static so other code can tell which screen is
		// open.
		Constantes.activityAberta = this.getClass();
		
		carregarCliente();
	
		// Lista Pedidos
		alListaPedidos = new ArrayList<HashMap <String, String>>();
        
		// Busca os pedidos
		Cursor c = RepositorioPedido.instance().consultarTodosPedidosCliente(codigoCliente);
	
		// Starts from an empty list, so a null cursor or zero rows give an empty history instead
		// of stale rows.
		if (c != null) {
			if (c.getCount() != 0) {
				// A fresh cursor sits before the first row, so moveToNext visits every row
				// starting with the first.
				while(c.moveToNext())  {
					HashMap<String, String> item = new HashMap <String, String>();
	
					// Column 0 is kept under idPedido but is not among the keys the adapter
					// displays; the other columns map to date (3), total (2) and columns 4 to 7
					// for type, term, payment and number.
					item.put("idPedido", "" + c.getInt(0)); 
					item.put("data", DataUtil.formataData(DataUtil.transformaDate(c.getString(3), "yyyy-MM-dd hh:mm:ss"), "dd/MM/yy"));
					item.put("total", "" + Formatador.formataValor(c.getDouble(2)));
					item.put("tipo", c.getString(4));
					item.put("prazo", c.getString(5));
					item.put("pagamento", c.getString(6));
					item.put("numero", c.getString(7));
					
					alListaPedidos.add(item);
				}
			}
			
			c.close();
		}
		
		// The key array and the view id array are paired by position: data goes to the date view,
		// total to the total view, and so on, so both arrays must change together.
		SimpleAdapter lstAdapter2 = new SimpleAdapter(DetalhesCliente.this, alListaPedidos, R.layout.linhapedidoclientehistorico, new String[] {"data", "total", "tipo", "prazo", "pagamento", "numero"}, new int[] {R.id.tvData_linhapedidoclientehistorico, R.id.tvTotal_linhapedidoclientehistorico, R.id.tvTipo_linhapedidoclientehistorico, R.id.tvPrazo_linhapedidoclientehistorico, R.id.tvPagamento_linhapedidoclientehistorico, R.id.tvNumero_linhapedidoclientehistorico});

		lvListaPedidos.setAdapter(lstAdapter2);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builderDialog;		

		// Called only the first time each id is shown, or again after removeDialog; later showings
		// reuse the dialog and go through onPrepareDialog.
		switch (id) {
		case DIALOG_MENU_OPCOES:
			// The order of these entries defines the indexes compared with the MENU_OPCOES
			// constants in the click handler below.
			AcaoMenuPedido[] acoes = {
					new AcaoMenuPedido("Exibir", R.drawable.exibir),
					new AcaoMenuPedido("Repetir", R.drawable.repetir),
					new AcaoMenuPedido("Enviar e-mail", R.drawable.email),
					new AcaoMenuPedido("Enviar por Whatsapp", R.drawable.whatsapp)};

			builderDialog = new AlertDialog.Builder(this);

			ListAdapter adapter = new ArrayAdapter<AcaoMenuPedido>(this,
					android.R.layout.select_dialog_item, android.R.id.text1,
					acoes) {
				public View getView(int position, View convertView, ViewGroup parent) {
					// User super class to create the View
					View v = super.getView(position, convertView, parent);

					TextView tv = (TextView) v.findViewById(android.R.id.text1);

					// Put the image on the TextView
					tv.setCompoundDrawablesWithIntrinsicBounds(
							acoes[position].icon, 0, 0, 0);

					// Add margin between image and text (support various screen
					// densities)
					int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
					// The 5 dp gap is converted to pixels with rounding: at density 2.0 it is 5 ×
					// 2 + 0.5 = 10.5, cast to 10; at density 1.5 it is 8.0, giving 8.
					tv.setCompoundDrawablePadding(dp5);

					return v;
				}
			};

			// Only the first showing uses this title; onPrepareDialog replaces it with the current
			// order number on later showings.
			builderDialog.setTitle("Pedido: " + numeroPedidoSelecionado);
			builderDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(DialogInterface dialog, int item) {
					if (item == MENU_OPCOES_EXIBIR) {
						// The mode is stored before the draft check so the confirmation dialog's
						// Sim handler knows whether to display or duplicate once the user agrees.
						Constantes.situacaoRascunho = SituacaoRascunhoEnum.EXIBIR_PEDIDO;

						if (RepositorioRascunhoPedido.instance().retornaSituacaoRascunho() != SituacaoRascunhoEnum.SEM_PEDIDO) {
							showDialog(DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO_PARA_DUPLICAR);
						} else {
							// Copies the selected order into the draft (the true flag is passed as
							// given) and only then opens the order screen, which works on that
							// draft.
							RepositorioOperacoesPedido.instance().copiarPedidoRascunho(numeroPedidoSelecionado, true);
											
							dialog.cancel();
							
							comecarTelaPedido();
						}
					} else if (item == MENU_OPCOES_DUPLICAR) {
						Constantes.situacaoRascunho = SituacaoRascunhoEnum.NOVO_PEDIDO;

						// Unlike Exibir, duplication skips the warning when opened from the order
						// screen, since that screen's own draft is the target of the repetition.
						if (RepositorioRascunhoPedido.instance().retornaSituacaoRascunho() != SituacaoRascunhoEnum.SEM_PEDIDO && !telaPedido) {
							showDialog(DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO_PARA_DUPLICAR);
						} else {
							duplicarPedidoParaRascunho();
						}
					} else if (item == MENU_OPCOES_EMAIL) {
						enviarPedidoPorEmail();
					} else if (item == MENU_OPCOES_ENVIARWHATSAPP) {
						// Tries the first package name; enviarPedidoHtmlPorWhatsapp falls back to
						// the second one itself if this one is not installed.
						enviarPedidoHtmlPorWhatsapp("com.whatsapp.w4b");
					} 					
				}
			});
			
			return builderDialog.create();	
		case DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO_PARA_DUPLICAR:
			builderDialog = new AlertDialog.Builder(DetalhesCliente.this);
			builderDialog.setMessage("Você possui um Pedido não salvo. Deseja continuar e apagá-lo?")
			       .setCancelable(false)
			       .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
			           // Branches on the mode stored by the menu handler: EXIBIR_PEDIDO copies the
			           // order and opens the order screen, and any other value duplicates it.
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   // Exibir Pedido
			        	   if (Constantes.situacaoRascunho == SituacaoRascunhoEnum.EXIBIR_PEDIDO) {
			        		   RepositorioOperacoesPedido.instance().copiarPedidoRascunho(numeroPedidoSelecionado, true);

			        		   comecarTelaPedido();
			        	   } else { // Se não for Exibir, então é Duplicar
			        		   duplicarPedidoParaRascunho();	
			        	   }
			        	   
							dialog.cancel();
			           }
			       })
			       .setNegativeButton("Não", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       });
			
			return builderDialog.create();		
		case DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO_PARA_VENDER:
			builderDialog = new AlertDialog.Builder(DetalhesCliente.this);
			builderDialog.setMessage("Você possui um Pedido não salvo. Deseja continuar e apagá-lo?")
			       .setCancelable(false)
			       .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
			           // Does not cancel the dialog itself; venderPedido clears the draft and
			           // moves to the order screen.
			           public void onClick(DialogInterface dialog, int id) {
			        	   venderPedido();					
			           }
			       })
			       .setNegativeButton("Não", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       });
			
			return builderDialog.create();	
		case DIALOG_MENU_OPCOES_REPETIR:
			Dialog dialog = new Dialog(this);
	        // The same setup runs again in onPrepareDialog, so the dialog shows the current order
	        // number, table and UF even if it was created earlier.
	        OpcaoRepetirItem.ajustarDialog(dialog, null, this, null, numeroPedidoSelecionado, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, telaPedido);
	        
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        	public void onDismiss(DialogInterface dialogI) {
	        		// Removing the dialog on dismiss forces onCreateDialog to build a new one on
	        		// the next repetition instead of reusing this instance.
	        		removeDialog(DIALOG_MENU_OPCOES_REPETIR);
	        	}
	        });
	        
			return dialog;
		case DIALOG_ERRO_REPETIR:
			builderDialog = new AlertDialog.Builder(this);
			builderDialog.setMessage("Não foi possível repetir o pedido selecionado. Existem inconsistências com a tabela de preços atual.")
			       .setCancelable(false)
			       .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       });
			
			return builderDialog.create();		
		case DIALOG_ERRO_CLIENTE:
			builderDialog = new AlertDialog.Builder(this);
			builderDialog.setMessage("Não foi possível encontrar o cliente.")
			       .setCancelable(false)
			       .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       });
			
			return builderDialog.create();	
		case DIALOG_ATUALIZAR_CLIENTE:
			Dialog dialog1 = new Dialog(this);
			
			// The dialog is filled by apresentaDialogAtualizar, which onPrepareDialog calls again
			// so the contact fields are reloaded on every showing.
			return apresentaDialogAtualizar(dialog1);
		}
		
		// Unknown ids produce no dialog.
		return null;
	}
	 
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The repeat dialog is set up again with the current duplication fields before each
		// showing.
		if (id == DIALOG_MENU_OPCOES_REPETIR) {
			super.onPrepareDialog(id, dialog);

			OpcaoRepetirItem.ajustarDialog(dialog, null, this, null, numeroPedidoSelecionado, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, telaPedido);
		} else if (id == DIALOG_ATUALIZAR_CLIENTE) {
			// Re-applies the layout and reloads the contact data, discarding text typed during an
			// earlier showing.
			apresentaDialogAtualizar(dialog);
		} else {
			// Every other id, including the confirmations, gets the current order number as its
			// title.
			dialog.setTitle("Pedido: " + numeroPedidoSelecionado);

			super.onPrepareDialog(id, dialog);
		}
	}	
	
	/**
	 * Looks up the selected order to get its client code (column 4) and table (column 10), then
	 * the client's UF, and chooses how items are repeated from the Pedido_PerguntaRepeticao
	 * option. If the order row is missing, codigoCliente stays null and is passed to the UF lookup
	 * as is.
	 */
	public void duplicarPedidoParaRascunho() {
		Cursor c = RepositorioPedido.instance().consultarPedidoNumero(numeroPedidoSelecionado);
		
		String codigoCliente = null;
		
		if (c != null) {
			if (c.moveToFirst()) {
				codigoCliente = c.getString(4);
				tabelaPedidoDuplicado = c.getString(10);
			}
			c.close();
		}
		
		Cursor d = RepositorioCliente.instance().retornarClientePeloCodigo(codigoCliente, RepositorioCliente.COL_UF);
		
		if (d != null) {
			if (d.moveToFirst())
				ufPedidoDuplicado = d.getString(0);
			
			d.close();
		}
		
		// P repeats prices, D discounts, T everything, S asks the user through
		// DIALOG_MENU_OPCOES_REPETIR, and N or any other value repeats quantities only; for
		// example S in promoter mode skips the S branch and falls through to the last branch,
		// repeating quantities.
		if (Parametros.Pedido_PerguntaRepeticao == 'P') {
			Util.opcaoRepeticaoItens(this, numeroPedidoSelecionado, RepetirPrecoEnum.REPETIR_PRECO, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, telaPedido);
		} else if (Parametros.Pedido_PerguntaRepeticao == 'D') {
			Util.opcaoRepeticaoItens(this, numeroPedidoSelecionado, RepetirPrecoEnum.REPETIR_DESCONTO, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, telaPedido);
		} else if (Parametros.Pedido_PerguntaRepeticao == 'T') {
			Util.opcaoRepeticaoItens(this, numeroPedidoSelecionado, RepetirPrecoEnum.TUDO, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, telaPedido);
		} else if (Parametros.Pedido_PerguntaRepeticao == 'S' && !Parametros.Pedido_ModoPromotor ) {
			showDialog(DIALOG_MENU_OPCOES_REPETIR);
		} else if (Parametros.Pedido_PerguntaRepeticao == 'N') {
			Util.opcaoRepeticaoItens(this, numeroPedidoSelecionado, RepetirPrecoEnum.QUANTIDADE, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, telaPedido);
		} else {
			// Default for unrecognised option values; it behaves exactly like N.
			Util.opcaoRepeticaoItens(this, numeroPedidoSelecionado, RepetirPrecoEnum.QUANTIDADE, tabelaPedidoDuplicado, ufPedidoDuplicado, DIALOG_ERRO_REPETIR, telaPedido);
		}
	}
	
	/**
	 * Starts a new order for this client: marks the draft state as NOVO_PEDIDO, deletes any
	 * existing draft, stores the client code as a parameter for the order screen and opens it.
	 */
	public void venderPedido() {
		Constantes.situacaoRascunho = SituacaoRascunhoEnum.NOVO_PEDIDO;

		RepositorioOperacoesPedido.instance().excluirRascunho();
		setParametroString("CODIGO_CLIENTE", codigoCliente);			
		
		comecarTelaPedido();
	}
	
	private void verificaCondicoesTela() {
		// A value of -1 for the button's own id hides Vender; onCreate may later hide it again
		// when telaPedido is true.
		if (getParametroInt("bVender_detalhescliente") == -1) {
			((Button) findViewById(R.id.bVender_detalhescliente)).setVisibility(Button.INVISIBLE);
		}
	}
	
	/**
	 * When this screen was opened from the order screen, it sets the shared restart flag and
	 * finishes so the existing order screen reloads; otherwise it opens the order screen as a new
	 * activity.
	 */
	private void comecarTelaPedido() {
		if (telaPedido) {
			Constantes.reiniciarTelaPedido = true;
			finish();
		} else {
			comecarNovaActivity(Pedido.class, false);
		}	
	}

	/**
	 * Writes the selected order as an HTML file and opens a send intent addressed to the client's
	 * e-mail, with the file attached through a FileProvider URI.
	 */
	private void enviarPedidoPorEmail() {
		// Busca os pedidos
		Cursor c = RepositorioPedido.instance().consultarPedidoNumero(numeroPedidoSelecionado);

		String emailCliente = "";
		
		if (c != null) {
			if (c.moveToFirst()) {
				// Busca o email do cliente
				try {
					// Column 4 of the order row is the client code; any lookup failure leaves the
					// address empty so the intent still opens with no recipient.
					emailCliente = RepositorioCliente.instance().retornarEmailCliente(c.getString(4));
				} catch (Exception e) {
				}
			}
			c.close();
		}
		
		try {
			// The e-mail lookup may return null, which is turned into an empty string before it
			// goes into the recipient array.
			if (emailCliente == null) {
				emailCliente = "";
			}
			
			String nomeArquivo = "pedido" + this.numeroPedidoSelecionado + ".html";
			
			EmailPedido emailPedido = new EmailPedido(numeroPedidoSelecionado);
			
			String pedido = emailPedido.retornarPedidoFormatado();

			ContextWrapper cw = new ContextWrapper(this.getApplicationContext()); 
			File dirImages = cw.getExternalFilesDir(null); 
			// The file lives under an argos folder inside the app's external files directory; any
			// existing file with the same name is deleted first so stale content cannot remain.
			File myDir=new File(dirImages.getAbsolutePath()+"/argos");
			myDir.mkdirs(); 
			File file = new File (myDir, nomeArquivo);
			if (file.exists ()) file.delete (); 

			// The authority is the package name plus .provider, which must match the FileProvider
			// declared in the manifest or this call throws. The URI depends only on the path, so
			// it can be made before the file is written.
			Uri uri = FileProvider.getUriForFile(DetalhesCliente.this, getApplicationContext().getPackageName() + ".provider", file);

			FileOutputStream out = new FileOutputStream(file);

			try {
				out.write(pedido.getBytes());
			} finally {
				out.close();
			}

			// Installs a VM policy built with no checks, which replaces any VM policy set earlier
			// for the whole process.
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");

			// EXTRA_EMAIL takes an array of addresses; here it holds one entry, possibly empty.
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailCliente});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[" + Parametros.Geral_NomeEmpresa + "] Pedido " + this.numeroPedidoSelecionado);
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			emailIntent.putExtra(Intent.EXTRA_TEXT,"Segue o Pedido " + this.numeroPedidoSelecionado + " em anexo");			

			// A device with no app for this intent shows a toast instead of crashing; any other
			// failure shows its message.
			try {
				startActivity(emailIntent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "Você não possui cliente de e-mail instalado.", Toast.LENGTH_SHORT).show();
			} catch (Throwable e) {
				Toast.makeText(this, "Ocorreu um erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			// Catches failures while writing the HTML file, in which case no intent is sent.
			Toast.makeText(this, "Ocorreu um erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}	
		
	}
	
	/**
	 * Shares the order's HTML file with the given package. getPackageInfo throws
	 * NameNotFoundException when the package is missing, which happens before any file is written;
	 * the handler retries once with the second literal package name and otherwise asks the user to
	 * install the app.
	 */
	private void enviarPedidoHtmlPorWhatsapp(String pacote)
	{
		try
		{
			getApplicationContext().getPackageManager().getPackageInfo(pacote, PackageManager.GET_ACTIVITIES);
			
			String nomeArquivo = "pedido" + this.numeroPedidoSelecionado + ".html";
			
			EmailPedido emailPedido = new EmailPedido(numeroPedidoSelecionado);
			
			String pedido = emailPedido.retornarPedidoFormatado();

			ContextWrapper cw = new ContextWrapper(this.getApplicationContext()); 
			File dirImages = cw.getExternalFilesDir(null); 
			File myDir=new File(dirImages.getAbsolutePath()+"/argos");
			myDir.mkdirs(); 
			File file = new File (myDir, nomeArquivo);
			if (file.exists ()) file.delete (); 

			Uri uri = FileProvider.getUriForFile(DetalhesCliente.this, getApplicationContext().getPackageName() + ".provider", file);

			FileOutputStream out = new FileOutputStream(file);

			try {
				out.write(pedido.getBytes());
			} finally {
				out.close();
			}
			
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		    
		    Intent share = new Intent(android.content.Intent.ACTION_SEND);
		    share.putExtra(Intent.EXTRA_STREAM, uri);
		    share.setType("text/html");
		    // Restricting the intent to the package means the chooser lists only that app's share
		    // targets.
		    share.setPackage(pacote);
		    // Grants the receiving app read access to the content URI; without it the target
		    // cannot open the attachment.
		    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        startActivity(Intent.createChooser(share, "Compartilhar Pedido"));			
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			// The retry happens only when the first package name failed, so the call chain has at
			// most two levels.
			if (pacote.equals("com.whatsapp.w4b"))
			{
				enviarPedidoHtmlPorWhatsapp("com.whatsapp");
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Instale o Whatsapp", Toast.LENGTH_LONG).show();			
			}
		}
			catch (Throwable e) {
				Toast.makeText(this, "Ocorreu um erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}			
	}

	/**
	 * Renders the order HTML in a WebView, captures it as a PNG after loading and shares the image
	 * with the given package. Capture is deferred to onPageFinished plus a 500 ms delay, giving
	 * the page time to lay out before it is measured.
	 */
	private void enviarPedidoPorWhatsapp(String packageName)
	{
		WebView webView = (WebView) findViewById(R.id.wvPedidoWA_detalhescliente);
		
		final Handler handler = new Handler();
		
		webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

			    handler.postDelayed(new Runnable() {
			        @Override
			        public void run() {
			    		// Measuring with UNSPECIFIED lets the WebView report the full content size
			    		// instead of the size of its place on screen.
			    		int measureSpec = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
			    		webView.measure(measureSpec, measureSpec);
			    		boolean webViewPronto = false;
			    		
			    		Bitmap b = null;
			    		
			    		try {
			    			// When the measured size works, webViewPronto selects the measured
			    			// dimensions for layout; if creating the bitmap throws, the current
			    			// on-screen size is tried instead.
			    			b = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.RGBA_F16);
			    			webViewPronto = true;
			    		} catch (Exception e) {
			    			// Tenta novamente com as dimensões atuais da view
			    			try {
			    				b = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.RGBA_F16);
			    			} catch (Exception e1) {
			    			} catch (OutOfMemoryError e2) {
			            		Toast.makeText(DetalhesCliente.this, "Memória insuficiente. Feche outros aplicativos e tente novamente.", Toast.LENGTH_LONG).show();
			    			}
			    			
			    		} catch (OutOfMemoryError e) { // Problemas com memória
		            		Toast.makeText(DetalhesCliente.this, "Memória insuficiente. Feche outros aplicativos e tente novamente.", Toast.LENGTH_LONG).show();
		            		
			    		}

			    		if (b != null) {
				    		Canvas c = new Canvas(b);
				    		webView.setDrawingCacheEnabled(true);
				    		webView.buildDrawingCache(true);
				    		
				    		// The view is laid out at the same size the bitmap was created with,
				    		// so the drawing fills the bitmap.
				    		if (webViewPronto) {
								webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());				    			
				    		} else {
				    			webView.layout(0, 0, webView.getWidth(), webView.getHeight());
				    		}
				    		
							webView.draw(c);
							
							if (b != null) {
								try {
									// The package check happens after drawing, so a missing
									// package still costs one render; the fallback then repeats
									// the whole render for the second package name.
									getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
									
									String nomeArquivo = "pedido" + numeroPedidoSelecionado + ".png";
									
									// This PNG goes to the argos folder at the root of external
									// storage, unlike the HTML shares, which use the app's own
									// external files directory.
									File path = Environment.getExternalStorageDirectory();
									
									File dirImages = new File(path.getAbsolutePath() + "/argos");
									dirImages.mkdirs();
									
									File file = new File(dirImages, nomeArquivo);
							        
							        if (file.exists()) file.delete(); 
									
							        FileOutputStream out = new FileOutputStream(file);

							        // PNG ignores the quality argument; 100 has no effect on the
							        // lossless output.
							        b.compress(Bitmap.CompressFormat.PNG, 100, out);

							        out.flush();
							        out.close();
							        // The bitmap is recycled once compressed, since it is not used
							        // again after the file is written.
							        b.recycle();
							        
									StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
									StrictMode.setVmPolicy(builder.build());
									
								    Intent share = new Intent(android.content.Intent.ACTION_SEND);
								    // Passes a plain file URI rather than a FileProvider URI; the
								    // empty VM policy set just before means the default checks do
								    // not run on it.
								    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file.getAbsoluteFile()));
								    share.setType("image/png");
								    share.setPackage(packageName);
								    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							        startActivity(Intent.createChooser(share, "Compartilhar Pedido"));				
								}
								catch (PackageManager.NameNotFoundException e1)
								{
									if (packageName.equals("com.whatsapp.w4b"))
									{
										enviarPedidoPorWhatsapp("com.whatsapp");
									}
									else
									{
										Toast.makeText(getApplicationContext(), "Instale o Whatsapp", Toast.LENGTH_LONG).show();			
									}
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
			    		}
			        }
			    }, 500);			
			}
        });
        
        EmailPedido emailPedido = new EmailPedido(numeroPedidoSelecionado);
		String pedido = emailPedido.retornarPedidoFormatado();
		
		WebSettings ws = webView.getSettings();
		ws.setDefaultTextEncodingName("utf-8");
        webView.loadDataWithBaseURL(null, pedido, "text/html", "utf-8", null);				
	}
	
	/**
	 * Fills the given dialog with the contact update form, pre-filled from retornarContatoCliente
	 * (columns 0, 1 and 2 are contact, mobile and e-mail). It is used both when the dialog is
	 * created and in onPrepareDialog, so each showing starts from stored data.
	 */
	private Dialog apresentaDialogAtualizar(Dialog dialog) {
		dialog.setTitle("Atualize os dados do contato");
		dialog.setContentView(R.layout.atualizarcliente);
		
		// Not cancelable, so the dialog closes only through Confirmar on valid input or Cancelar.
		dialog.setCancelable(false);

		final TextView tvMensagem = (TextView) dialog.findViewById(R.id.tvMensagem_atualizarcliente);
		final EditText etContato = (EditText) dialog.findViewById(R.id.etContato_atualizarcliente);
		final EditText etCelular = (EditText) dialog.findViewById(R.id.etCelular_atualizarcliente);
		final EditText etEmail = (EditText) dialog.findViewById(R.id.etEmail_atualizarcliente);
		Button bConfirmar = (Button) dialog.findViewById(R.id.bConfirmar_atualizarcliente);
		Button bCancelar = (Button) dialog.findViewById(R.id.bCancelar_atualizarcliente);

		// The final copy lets the button listeners close this exact dialog instance.
		final Dialog dialogAtualizar = dialog;
		
		Cursor c = RepositorioCliente.instance().retornarContatoCliente(codigoCliente);
		
		if (c != null) {
			if (c.moveToFirst()) {
				etContato.setText(c.getString(0));
				etCelular.setText(c.getString(1));
				etEmail.setText(c.getString(2));
			}
			
			c.close();
		}
		
		bConfirmar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				String contato = etContato.getText().toString();
				String celular = etCelular.getText().toString();
				String email = etEmail.getText().toString();
				
				// All three fields must be non-blank after trimming; otherwise the message asks
				// for every field and the dialog stays open.
				if (contato != null && celular != null && email != null && !contato.trim().equals("") && !celular.trim().equals("") && !email.trim().equals("")) {
					// A non-blank but invalid e-mail keeps the dialog open with its own message
					// and saves nothing.
					if (!isValidEmailAddress(email)) {
						tvMensagem.setText("Informe um email válido");
					} else {
						((TextView) findViewById(R.id.tvNomeContato1_detalhescliente)).setText(contato);
						// Updates the visible contact name first, then stores all three values
						// with an identifier built by passing the client code through
						// Util.complementarComZero with 8 and then Util.retornaUUID.
						RepositorioCliente.instance().atualizarContatoCliente(codigoCliente, contato, celular, email, Util.retornaUUID(Util.complementarComZero(codigoCliente, 8)));
						
						dialogAtualizar.dismiss();
					}
				} else {
					tvMensagem.setText("Todos os dados são obrigatórios");
				}
			}
        });

		bCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				dialogAtualizar.dismiss();		
			}
        });
		
		return dialog;
	}
	
	public  boolean isValidEmailAddress(String email) {
		String strPattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(email);
		// matches() requires the whole string to fit the pattern, so leading or trailing spaces
		// make the address invalid.
		return m.matches();
	}
}
