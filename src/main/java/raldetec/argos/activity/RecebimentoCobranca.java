/*
 * Records a payment against one charge: it loads the charge and any receipt already saved, lets
 * the user split the amount between principal and interest, validates the form and stores the
 * receipt locally, then sends it as JSON through a bound HTTPSService. The request field is the
 * shared state: salvarDados or enviarRecebimentosPendentes fills it, enviarDados serializes it,
 * and fimServico reads its identifier to mark the receipt as sent. After a successful send,
 * fimServico can chain through the other unsent receipts one at a time, driven by the
 * continuarEnviandoRestante flag.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.Date;

import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.RecebimentoCobrancaTipoSpinnerAdapter;
import raldetec.argos.bd.RepositorioCobranca;
import raldetec.argos.bd.RepositorioSincronizacao;
import raldetec.argos.net.sinc.SincRequestRecebimentoCobranca;
import raldetec.argos.service.HTTPSService;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Util;

public class RecebimentoCobranca extends ArgosActivity {	
	
	/**
	 * Set only inside onServiceConnected, so it is null until the first bind completes.
	 */
	private HTTPSService mService;
	protected ProgressDialog progressDialog;
	private ServiceConnection mConnection;
	/**
	 * Rebuilt by each save or pending send; fimServico reads its identifier after the server
	 * answers, so it must not be replaced while a send is in flight.
	 */
	private SincRequestRecebimentoCobranca request;
	/**
	 * Read by apresentaAguarde, so it has to be assigned before enviarDados is called.
	 */
	private String msgAguarde;
	
	private TextView tvCliente;
	private TextView tvTitulo;	
	private TextView tvLabelComplementoTipo;
	private EditText etRecebidoPrincipal;
	private EditText etRecebidoJuros;
	private EditText etRecebidoTotal;
	private EditText etDataRecebimento;
	private EditText etDataCheque;
	private EditText etNumeroDeposito;
	private Spinner sTipoRecebimento;
	private Button bSalvar;
	
	private int idCobranca;
	/**
	 * titulo, codigoCliente, tipoCobranca and dataVencimento are filled in onResume from the
	 * charge row, which runs before the user can press Salvar; tipoRecebimento tracks the spinner
	 * text.
	 */
	private String idUnico, titulo, codigoCliente, tipoCobranca, dataVencimento, tipoRecebimento;
	/**
	 * Upper limit for the principal part when the total is redistributed: the charge's column 7
	 * value minus its column 8 value.
	 */
	private BigDecimal valorPrincipal;	
	
	/**
	 * True while the user has chosen to send all pending receipts; fimServico then starts the next
	 * send instead of finishing.
	 */
	private boolean continuarEnviandoRestante=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recebimentocobranca);
		
		idCobranca = getParametroInt("ID_COBRANCA");
		idUnico = getParametroString("IDUNICO_RECEBIMENTO");
		
        tvCliente = (TextView) findViewById(R.id.tvCliente_recebimentocobranca);
        tvTitulo = (TextView) findViewById(R.id.tvTitulo_recebimentocobranca);
        etRecebidoPrincipal = (EditText) findViewById(R.id.etRecebidoPrincipal_recebimentocobranca);
        etRecebidoJuros = (EditText) findViewById(R.id.etRecebidoJuros_recebimentocobranca);
        etRecebidoTotal = (EditText) findViewById(R.id.etRecebidoTotal_recebimentocobranca);
        etDataRecebimento = (EditText) findViewById(R.id.etDataRecebimento_recebimentocobranca);
        etDataCheque = (EditText) findViewById(R.id.etDataCheque_recebimentocobranca);
        etNumeroDeposito = (EditText) findViewById(R.id.etNumeroDeposito_recebimentocobranca);
        sTipoRecebimento = (Spinner) findViewById(R.id.sTipoRecebimento_recebimentocobranca);
        bSalvar = (Button) findViewById(R.id.bSalvar_recebimentocobranca);
        tvLabelComplementoTipo = (TextView) findViewById(R.id.tvLabelComplementoTipo_recebimentocobranca);

        etRecebidoPrincipal.addTextChangedListener(retornarTextWatcherValor(etRecebidoPrincipal));
        etRecebidoJuros.addTextChangedListener(retornarTextWatcherValor(etRecebidoJuros));
        etRecebidoTotal.addTextChangedListener(retornarTextWatcherValor(etRecebidoTotal));
        etDataRecebimento.addTextChangedListener(retornarTextWatcherData(etDataRecebimento));
        etDataCheque.addTextChangedListener(retornarTextWatcherData(etDataCheque));

        etRecebidoTotal.requestFocus();
        
        
		
		etRecebidoPrincipal.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		etRecebidoJuros.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		

		// Ao alterar o total, redistribui entre principal e juros
		etRecebidoTotal.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit of the total rewrites the principal and interest fields through
				// recalcularValores(TOTAL).
				recalcularValores(ValorRecebidoAlterado.TOTAL);
			}
		});
		
        // The positions matter: setSelection uses 1 for Cheque, 2 for Dinheiro and 3 for Deposito,
        // and position 0 is a prompt that salvarDados rejects as a missing type.
        String[] tipos = new String[] { "Tipo de recebimento", "Cheque", "Dinheiro", "Deposito" };
        
        RecebimentoCobrancaTipoSpinnerAdapter adapter = new RecebimentoCobrancaTipoSpinnerAdapter(this, R.layout.linha_tipo_recebimento_cobranca, tipos);
        sTipoRecebimento.setAdapter(adapter);
        sTipoRecebimento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The label text is taken as the type, so these exact strings are what salvarDados
				// validates and stores.
				tipoRecebimento = ((TextView)sTipoRecebimento.getSelectedView()).getText().toString();
				
				if (tipoRecebimento.equals("Cheque")) {
					tvLabelComplementoTipo.setText("Data Cheque:");
					etDataCheque.setEnabled(true);
					etDataCheque.setVisibility(View.VISIBLE);
					etNumeroDeposito.setEnabled(false);
					etNumeroDeposito.setVisibility(View.INVISIBLE);
					// Clearing the hidden field keeps a deposit number from a previous choice out
					// of the saved request.
					etNumeroDeposito.setText("");
				}
				else if (tipoRecebimento.equals("Deposito")) {
					tvLabelComplementoTipo.setText("Número Depósito:");
					etNumeroDeposito.setEnabled(true);
					etNumeroDeposito.setVisibility(View.VISIBLE);
					etDataCheque.setEnabled(false);
					etDataCheque.setVisibility(View.INVISIBLE);
					etDataCheque.setText("");
				}
				else {
					// The prompt entry and Dinheiro hide both complement fields and empty them.
					tvLabelComplementoTipo.setText("");
					etNumeroDeposito.setEnabled(false);
					etNumeroDeposito.setVisibility(View.INVISIBLE);
					etNumeroDeposito.setText("");
					etDataCheque.setEnabled(false);
					etDataCheque.setVisibility(View.INVISIBLE);
					etDataCheque.setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });
        // Starts on Dinheiro, which also runs the listener above to hide both complement fields.
        sTipoRecebimento.setSelection(2);
          
        
        bSalvar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				salvarDados();
			}
		});
        

        // A missing or non-positive id shows a toast and closes the screen; onResume repeats the
        // same check.
        if (idCobranca > 0) {
			// Carregar valores da cobrança
	    	Cursor c = RepositorioCobranca.instance().retornarCobrancaPeloIdSimples(idCobranca);
	    	
	    	if (c != null) {
				if (c.moveToFirst()) {
					String saldoReceber = c.getString(7);
					
					if (saldoReceber != null && saldoReceber.length() > 0) {
						etRecebidoPrincipal.setText(Formatador.formataValor(saldoReceber));
					}

					String juros = c.getString(12);
					
					if (juros != null && juros.length() > 0) {
						etRecebidoJuros.setText(Formatador.formataValor(juros));
					}
					
					etDataRecebimento.setText(DataUtil.formataData(new Date(), "dd/MM/yyyy"));
					
					// Example: a column 7 value of "150.00" and a column 8 value of "30.00" give a
					// cap of 120.00, truncated to the scale set in bigDecimal.
					valorPrincipal = bigDecimal(c.getString(7)).subtract(bigDecimal(c.getString(8)));
				}
				
				c.close();
			}
	    	
	    	// Carrega um recebimento já salvo
	    	if (idUnico != null && idUnico.trim().length() > 0) {
	    		c = RepositorioCobranca.instance().retornarRecebimentoPeloIdUnico(idUnico);
	    		
				if (c != null) {
					if (c.moveToFirst()) {
						idUnico = c.getString(0);
						etRecebidoPrincipal.setText(c.getString(1));
						etRecebidoJuros.setText(c.getString(2));
						// Saved dates are held as yyyy/MM/dd and converted back to dd/MM/yyyy for
						// display.
						etDataRecebimento.setText(DataUtil.formataData(DataUtil.transformaDate(c.getString(3), "yyyy/MM/dd"), "dd/MM/yyyy"));
						
						tipoRecebimento = c.getString(4);
						
						// Stored types other than these three leave the default Dinheiro
						// selection.
						if (tipoRecebimento.equals("Dinheiro")) {
							sTipoRecebimento.setSelection(2);
						}
						else if (tipoRecebimento.equals("Deposito")) {
							sTipoRecebimento.setSelection(3);
							etNumeroDeposito.setText(c.getString(7));
						}
						else if (tipoRecebimento.equals("Cheque")) {
							sTipoRecebimento.setSelection(1);
							etDataCheque.setText(DataUtil.formataData(DataUtil.transformaDate(c.getString(5), "yyyy/MM/dd"), "dd/MM/yyyy"));
						}
					}
					
					c.close();
				}
	    	}
	    	
	    	// FAZ ISSO PARA CALCULAR O VALOR DE RECEBIMENTO E JUROS CORRETAMENTE
	    	this.recalcularValores(ValorRecebidoAlterado.OUTRO);

		}
		else {
			Toast.makeText(RecebimentoCobranca.this, "Erro ao identificar cobrança", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	private enum ValorRecebidoAlterado {
		TOTAL,
		OUTRO
	}
	
	/**
	 * OUTRO sets the total to principal plus interest. Setting the total text fires the total
	 * watcher, which then splits it again with the TOTAL branch. TOTAL puts the whole total into
	 * principal up to the valorPrincipal cap, and any excess goes to interest.
	 */
	private void recalcularValores(ValorRecebidoAlterado tipoAlterado) {
		
		if (tipoAlterado == ValorRecebidoAlterado.OUTRO) {
			// Turns typed text such as "1.234,56" into "1234.56" before parsing, by dropping the
			// dots and then changing the comma to a point.
			BigDecimal valorPrincipal = bigDecimal(etRecebidoPrincipal.getText().toString().replace(".", "").replace(",", "."));
			BigDecimal valorJuros = bigDecimal(etRecebidoJuros.getText().toString().replace(".", "").replace(",", "."));
			
			BigDecimal valorTotal = valorJuros.add(valorPrincipal);
			
			etRecebidoTotal.setText(Formatador.formataValor(valorTotal.toString()));
		}
		else {
			BigDecimal valorTotal = bigDecimal(etRecebidoTotal.getText().toString().replace(".", "").replace(",", "."));

			BigDecimal valorJuros = BigDecimal.ZERO;
			BigDecimal valorPrincipal = valorTotal;
			
			// Example with a cap of 100.00: a total of "150,00" gives principal 100.00 and
			// interest 50.00, and a total of "80,00" gives principal 80.00 and interest 0.
			if (valorTotal.compareTo(this.valorPrincipal) > 0) {
				// Valor juros é a diferença do valor principal para o total
				valorJuros = valorTotal.subtract(this.valorPrincipal);
				valorPrincipal = this.valorPrincipal;
			}

			etRecebidoPrincipal.setText(Formatador.formataValor(valorPrincipal.toString()));
			etRecebidoJuros.setText(Formatador.formataValor(valorJuros.toString()));
			
		}		
	}
	
	/**
	 * Builds a request from the form, appends one line per failed check to msgErros, and saves and
	 * sends only when no check failed. Amounts and dates are rewritten in the request into the
	 * stored form: amounts with a decimal point and dates as yyyy/MM/dd.
	 */
	private void salvarDados() {
		String msgErros = "";
		
		// A new request on every press, so values from an earlier attempt do not carry over.
		request = new SincRequestRecebimentoCobranca();
		
		boolean insert = true;
		
    	// A stored receipt keeps its idUnico, so pressing Salvar again on this screen updates it
    	// instead of inserting another; a refused save drops the new id, so the retry inserts. If
    	// the id cannot be generated, the error message blocks the save.
    	if (idUnico == null || idUnico.trim().length() == 0) {
    		// Gerar o identificador unico para o recebimento
    		try {
        		idUnico = retornaIdentificadorUnico();
    		}
    		catch (SecurityException e) {
    			msgErros += "\n- Verifique as permissões do aplicativo";
    		}
    		
    		insert = true;
    	} 
    	else {
    		insert = false;
    	}
    	
    	request.setIdentificadorUnico(idUnico);
    	request.setNumTitulo(titulo);
    	request.setTipo(tipoRecebimento);
    	request.setTipoCobranca(tipoCobranca);
    	request.setCodigoCliente(codigoCliente);
    	request.setDataVencimento(dataVencimento);

    	request.setRecebidoPrincipal(etRecebidoPrincipal.getText().toString());
    	request.setRecebidoJuros(etRecebidoJuros.getText().toString());
    	request.setDataCheque(etDataCheque.getText().toString());
    	request.setNumeroDeposito(etNumeroDeposito.getText().toString());
    	request.setDataRecebimento(etDataRecebimento.getText().toString());

    	// Empresa and usuario stay null when the sync table has no row; they are still set on the
    	// request.
    	Cursor cSinc = RepositorioSincronizacao.instance().retornarSincronizacao("empresa","usuario");
		String empresa = null;
		String usuario = null;
		
		if (cSinc != null) {
			if (cSinc.moveToFirst()) {
				empresa = cSinc.getString(0);
				usuario = cSinc.getString(1);
			}
			
			cSinc.close();
		}

		request.setUsuario(usuario);
		request.setEmpresa(empresa);
		request.setChave(AlterarBanco.getChave(empresa, usuario));

		// VALIDAR O TIPO DE RECEBIMENTO
		if (request.getTipo() == null || !(request.getTipo().equals("Cheque") || request.getTipo().equals("Dinheiro") || request.getTipo().equals("Deposito"))) {
			msgErros += "\n- Escolha um tipo de recebimento";
		}
		else {
			if (request.getTipo().equals("Cheque")) {
				// VALIDAR A DATA DO CHEQUE
				if (request.getDataCheque() == null || request.getDataCheque().length() <= 0) {
					msgErros += "\n- Digite a data do cheque";
				}
				else{
					try {
						Date dataCheque = DataUtil.transformaDate(request.getDataCheque(), "dd/MM/yyyy");
						// dd/MM/yyyy text is parsed and rewritten as yyyy/MM/dd; a parse failure
						// reports the same message as an empty date.
						request.setDataCheque(DataUtil.formataData(dataCheque, "yyyy/MM/dd"));
					}
					catch (Exception e) {
						msgErros += "\n- Digite a data do cheque";
					}					
				}
			}
			else {
	        	// Only cheques keep a cheque date, and Dinheiro also drops the deposit number, so
	        	// each type saves only its own complement.
	        	request.setDataCheque(null);
	        	if (request.getTipo().equals("Deposito")) {
	        		// VALIDAR NUMERO DO DEPOSITO
	        		if (request.getNumeroDeposito() == null || request.getNumeroDeposito().equals("")) {
	        			msgErros += "\n- Digite o número do depósito";
	        		}
	        	}
	        	else {
		        	request.setNumeroDeposito(null);
	        	}
			}
		}
		
		// VALIDAR A DATA DE RECEBIMENTO
		if (request.getDataRecebimento() == null || request.getDataRecebimento().length() <= 0) {
			msgErros += "\n- Digite a data do recebimento";
		}
		else{
			try {
				Date dataRecebimento = DataUtil.transformaDate(request.getDataRecebimento(), "dd/MM/yyyy");
				request.setDataRecebimento(DataUtil.formataData(dataRecebimento, "yyyy/MM/dd"));
			}
			catch (Exception e) {
				msgErros += "\n- Digite a data do recebimento";
			}					
		}
		
	    // VALIDAR VALOR RECEBIDO PRINCIPAL
		try {
			// Example: "1.234,56" becomes "123456", which parses as a Long and passes, and the
			// request then gets "1234.56". An empty or non-numeric value makes the Long
			// constructor throw and adds the error.
			String valorInformado = request.getRecebidoPrincipal().replace(",", "").replace(".", "");
			new Long(valorInformado);
			
			request.setRecebidoPrincipal(request.getRecebidoPrincipal().replace(".", "").replace(",", "."));
		}
		catch (Exception e) {
			msgErros += "\n- Informe um valor principal válido";
		}
						
	    // VALIDAR VALOR JUROS
		try {
			// Interest may be empty; it is then saved as an empty string, with no error.
			if (request.getRecebidoJuros().length() > 0) {
				String valorInformado = request.getRecebidoJuros().replace(",", "").replace(".", "");
				new Long(valorInformado);
				
				request.setRecebidoJuros(request.getRecebidoJuros().replace(".", "").replace(",", "."));
			}
		}
		catch (Exception e) {
			msgErros += "\n- Informe um valor juros válido";
		}
		
		// The receipt is written locally first, so it is kept even if the send that follows fails.
		if (msgErros.equals("")) {
			// Salva no banco
			if (insert) {
				RepositorioCobranca.instance().inserirRecebimento(request.getIdentificadorUnico(),
																  request.getRecebidoPrincipal(),
																  request.getRecebidoJuros(),
																  request.getNumTitulo(),
																  request.getDataRecebimento(),
																  request.getTipo(),
																  request.getDataCheque(),
																  request.getNumeroDeposito());
			}
			else {
				RepositorioCobranca.instance().alterarRecebimento(request.getIdentificadorUnico(),
						  										  request.getRecebidoPrincipal(),
						  										  request.getRecebidoJuros(),
						  										  request.getNumTitulo(),
						  										  request.getDataRecebimento(),
						  										  request.getTipo(),
						  										  request.getDataCheque(),
						  										  request.getNumeroDeposito()
						  										  );
			}
			
			// Enviar dados ao servidor
			if (isConectadoInternet()) {
				// The progress dialog shows this text while the request is sent.
				msgAguarde = "Enviando recebimento de cobrança";
				enviarDados();
			}
			else {
				// Offline saves stay unsent; they can go out later through the pending-receipts
				// chain in fimServico.
				apresentarErroServico("O recebimento foi salvo no seu aparelho, mas não foi possível sincronizar com a internet. "+
						"Caso esteja sem conexão com a internet, você poderá enviar o recebimento posteriormente.");
			}
		}
		else {
			// Clears only an id generated by this attempt; an id loaded from a saved receipt is
			// kept, so later presses still update it.
			if (insert) idUnico = null;
			apresentarMensagem("Dados inválidos", msgErros);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Constantes.activityAberta = this.getClass();
		
		// The charge row is read again on every resume to fill the fields that salvarDados copies
		// into the request.
		if (idCobranca > 0) {
	    	Cursor c = RepositorioCobranca.instance().retornarCobrancaPeloIdSimples(idCobranca);
	    	
	    	if (c != null) {
				if (c.moveToFirst()) {
					titulo = c.getString(2);
					codigoCliente = c.getString(0);
					tipoCobranca = c.getString(3);
					dataVencimento = c.getString(5);
					tvCliente.setText(c.getString(0) + " - " + c.getString(1));
					tvTitulo.setText("Título: "+ titulo);
				}
				
				c.close();
			}
		}
		else {
			Toast.makeText(RecebimentoCobranca.this, "Erro ao identificar cobrança", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds the service and cancels any running operation when the screen goes away.
		pararServicos();
	}

	private void enviarDados() {
		// The request is serialized only when the bind connects, so it uses whatever the request
		// field holds at that moment.
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				HTTPSService.SincronizarBinder binder = (HTTPSService.SincronizarBinder) service;

				mService = binder.getService();
				
				try {
					Cursor cSinc = RepositorioSincronizacao.instance().retornarSincronizacao("empresa");
					cSinc.moveToFirst();
					cSinc.close();
					
					// Transformar o objeto de request para JSON
					GsonBuilder gsonB = new GsonBuilder().setDateFormat("MM/dd/yyyy HH:mm:ss");
					Gson gson = gsonB.create();

					// The request's fields become the JSON body, with Dates formatted as
					// MM/dd/yyyy HH:mm:ss by the builder above.
					String content = gson.toJson(request);

					final String url = "https://cobranca.example/ws/android/receberCobranca.asp";
					
					// Passes this activity along with the address and body; fimServico handles the
					// status and text that come back.
					mService.executarOperacao(RecebimentoCobranca.this, url, content);
				} 
				catch (Exception e) {
					// Any failure before or during the call unbinds, closes the progress dialog
					// and shows a connection error.
					pararServicos();
					escondeAguarde();
					apresentarErroServico("Erro ao conectar com o serviço");
				}
			}
		};

		Intent intentSinc = new Intent(this, HTTPSService.class);

		// BIND_AUTO_CREATE starts the service if it is not running, and onServiceConnected fires
		// later.
		bindService(intentSinc, mConnection, Context.BIND_AUTO_CREATE);

		// The progress dialog appears right away, before the service has connected.
		apresentaAguarde();
	}

	public void pararServicos() {
		try {
			// Both calls swallow exceptions, so this can run when nothing was bound or mService is
			// still null, as from onDestroy.
			mService.cancelarServico();			
		}
		catch (Exception e) {}

		try {
			unbindService(mConnection);			
		}
		catch (Exception e) {}
	}

	protected void apresentarErroServico(String msg) {
		// A null message, such as an exception without text, still produces a readable dialog.
		if (msg == null) msg = "Erro ao sincronizar (null)";

		apresentarMensagem("Erro ao sincronizar dados", msg);
	}

	protected void apresentarMensagem(String titulo, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(RecebimentoCobranca.this);
		builder.setTitle(titulo);
		builder.setMessage(msg);			
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void fimServico(long status, Object... obj) {
		try {
			String resultado = (String) obj[0];
			
			if (status == 1) { // Ok
				// The server answered but refused the receipt; it stays unsent locally.
				if (resultado.trim().equalsIgnoreCase("NOK")) {
					this.continuarEnviandoRestante = false;
					apresentarErroServico("Erro ao enviar recebimento de cobrança");
				}
				else if (resultado.trim().equalsIgnoreCase("OK")) {
					// Registrar o envio no banco
					RepositorioCobranca.instance().registrarEnvioRecebimento(request.getIdentificadorUnico(), 
							 						     			     DataUtil.formataData(new Date(), "dd/MM/yyyy"));
					
					// Stays 0 when the repository returns no cursor, which is then treated as
					// everything being sent.
					int qtdRestantesSincronizar = 0;
					
					Cursor c = RepositorioCobranca.instance().listarRecebimentoNaoEnviado();
		        	
					if (c != null) {
						qtdRestantesSincronizar = c.getCount();
						c.close();
					}
					
					
					if (qtdRestantesSincronizar > 0) {
						// The question is asked only on the first success. During a chain the
						// finally block sends the next receipt without asking, until the count
						// reaches zero.
						if (!this.continuarEnviandoRestante) {
							String titulo = "Sucesso";
							String complementoMsg = (qtdRestantesSincronizar == 1 ? "Ainda resta 1 recebimento que não foi sincronizado." : "Ainda restam "+ qtdRestantesSincronizar +" recebimentos que não foram sincronizados.");
							String msg = "Recebimento de cobrança enviado. "+ complementoMsg +" Deseja enviar agora?";
							AlertDialog.Builder builder = new AlertDialog.Builder(RecebimentoCobranca.this);
							builder.setTitle(titulo);
							builder.setMessage(msg);			
							builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {			
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// The dialog is answered after the finally block has already
									// run, so the send starts here rather than there.
									continuarEnviandoRestante = true;
									
									// ENVIA OS PENDENTES
									enviarRecebimentosPendentes();
								}
							});
							builder.setNegativeButton("Não Enviar", new DialogInterface.OnClickListener() {			
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							});
							builder.show();	
						}
					}
					else {
						String titulo = "Sucesso";
						String msg = "Recebimento de cobrança enviado";
						
						// Reaching zero during a chain ends it and shows the message for all
						// receipts.
						if (this.continuarEnviandoRestante) {
							this.continuarEnviandoRestante = false;
							titulo = "Sucesso";
							msg = "Todos os recebimentos de cobrança enviados";
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(RecebimentoCobranca.this);
						builder.setTitle(titulo);
						builder.setMessage(msg);			
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
						builder.show();			
					}
				}
				else {
					continuarEnviandoRestante = false;
					apresentarErroServico(resultado);
				}
			}
			else { // NOK
				continuarEnviandoRestante = false;
				apresentarErroServico(resultado);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			continuarEnviandoRestante = false;
			apresentarErroServico(e.getMessage());
		}
		finally {
			// The service is unbound and the dialog hidden before the next send, because
			// enviarDados binds again and apresentaAguarde creates a new dialog.
			pararServicos();
			escondeAguarde();
			
			if (continuarEnviandoRestante) {
				enviarRecebimentosPendentes();
			}
		}
	}
	
	/**
	 * Sends only the first unsent receipt. Each success comes back to fimServico, which calls this
	 * again, so the list empties one receipt per round trip. A null cursor sends nothing and
	 * leaves the chain flag as it was.
	 */
	private void enviarRecebimentosPendentes() {
		Cursor c = RepositorioCobranca.instance().listarRecebimentoNaoEnviado();
		String empresa = null;
		String usuario = null;
		
		if (c != null) {
			msgAguarde = "Enviando recebimentos de cobranças. Resta(m) "+ c.getCount() +".";
			
			request = new SincRequestRecebimentoCobranca();
			// Stored values go into the request as read, without the dd/MM/yyyy parsing and checks
			// that salvarDados applies to form input.
			if (c.moveToFirst()) {
				request.setIdentificadorUnico(c.getString(0));
				request.setNumTitulo(c.getString(6));
				request.setRecebidoPrincipal(c.getString(1));
				request.setRecebidoJuros(c.getString(2));
				request.setDataRecebimento(c.getString(3));
				request.setTipo(c.getString(4));

				// Only the complement that belongs to the stored type is copied; the other stays
				// unset.
				if (request.getTipo().equals("Cheque")) {
					request.setDataCheque(c.getString(5));
				}
				else if (request.getTipo().equals("Deposito")) {
					request.setNumeroDeposito(c.getString(7));
				}

				// The receipt keeps only the title; the rest of its charge is read again.
				Cursor cCobranca = RepositorioCobranca.instance().retornarCobrancaPeloTitulo(c.getString(6));
				if (cCobranca != null) {
					if (cCobranca.moveToFirst()) {
						request.setCodigoCliente(cCobranca.getString(0));
						request.setTipoCobranca(cCobranca.getString(1));
						request.setDataVencimento(cCobranca.getString(2));
					}
					cCobranca.close();
				}
			}
			
			c.close();
			
	    	Cursor cSinc = RepositorioSincronizacao.instance().retornarSincronizacao("empresa","usuario");
			
			if (cSinc != null) {
				if (cSinc.moveToFirst()) {
					empresa = cSinc.getString(0);
					usuario = cSinc.getString(1);
				}
				
				cSinc.close();
			}

			request.setUsuario(usuario);
			request.setEmpresa(empresa);
			request.setChave(AlterarBanco.getChave(empresa, usuario));
			
			// Reuses the same bind, serialize and send path as a normal save, with the progress
			// message set above.
			enviarDados();
		}
	}
	
	protected void apresentaAguarde() {
		// An existing dialog is reused and gets the current message; escondeAguarde sets the field
		// to null, so the next call builds a new one.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(msgAguarde);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		} 
		else {
			progressDialog.setMessage(msgAguarde);
			progressDialog.show();
		}
	}

	protected void escondeAguarde() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// Dropping the reference means a dismissed dialog is never shown again.
				progressDialog = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null or empty text gives zero. Other text is parsed and cut to Util.casasDecimaisOperacao()
	 * places with ROUND_DOWN, so with 2 places "10.456" becomes 10.45. Text that is not a number
	 * makes the constructor throw NumberFormatException.
	 */
	private static BigDecimal bigDecimal(String value) {
		if (value != null && value.length() > 0) {
			return new BigDecimal(value).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
		}
		else {
			return BigDecimal.ZERO;
		}
	}	
}
