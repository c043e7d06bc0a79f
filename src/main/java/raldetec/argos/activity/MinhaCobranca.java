/*
 * Shows a list of charges, for one customer code or for all, with the total of the selected filter
 * and the overdue part of that total. onCreate reads the customer code, puts the totals for each
 * filter on the spinner, and sets a spinner listener that recomputes both shown totals and reloads
 * the list when the filter changes. onResume reloads the list and totals every time the screen
 * comes back. preencherListaCobrancas attaches a database around the charge query, merges
 * consecutive rows that share a charge id into one map with a pending or received amount, and
 * detaches in finally. Clicking a row stores the charge id as a parameter, opens DetalhesCobranca,
 * and keeps the first visible position so the reload can scroll back.
 */
package raldetec.argos.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.CobrancaSimpleAdapter;
import raldetec.argos.adapter.CobrancaSpinnerSimplesAdapter;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioCobranca;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class MinhaCobranca extends ArgosActivity {
	private ListView lvCobrancas;
	private Spinner sFiltro;
	private TextView tvCliente, tvTotal, tvTotalVencido;
	
	/**
	 * Set to the first visible row when a charge is clicked and restored after each reload, but
	 * only when greater than 0.
	 */
	private int posicaoItemSelecionado = 0;
	/**
	 * Null means all customers, and onCreate turns an empty parameter into null, so every later
	 * check and repository call sees one "no customer" value.
	 */
	private String codigoCliente = null;
	
	/**
	 * The same code goes to somarCobrancas and listarCobrancasVisao. Code 4, overdue within the
	 * week, is only ever passed to somarCobrancas.
	 */
	private int filtroCobranca = 0; // 0 - Todas | 1 - Não Vencido | 2 - Vencido | 3 - Vence na Semana
	/**
	 * Only valorTotal and valorVencido are displayed and refreshed. valorNaoVencido and
	 * valorVenceSemana feed the spinner labels once, in onCreate.
	 */
	private BigDecimal valorTotal = bigDecimal("0.0");
	private BigDecimal valorVencido = bigDecimal("0.0");
	private BigDecimal valorNaoVencido = bigDecimal("0.0");
	private BigDecimal valorVenceSemana = bigDecimal("0.0");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.minhacobranca);
		
		tvCliente = (TextView)findViewById(R.id.tvCliente_minhacobranca);
		tvTotal = (TextView)findViewById(R.id.tvValorTotal_minhacobranca);
		tvTotalVencido = (TextView)findViewById(R.id.tvValorVencido_minhacobranca);
		
		lvCobrancas = (ListView)findViewById(R.id.lvCobrancas_minhacobranca);
		sFiltro = (Spinner)findViewById(R.id.sFiltro_minhacobranca);
		
		codigoCliente = getParametroString("CODIGO_CLIENTE");
		
		//Pegar o nome do Cliente //
		if (codigoCliente != null && codigoCliente.length() > 0){
			Cursor cursorCliente = RepositorioCliente.instance().listarClientesPorCodigo(codigoCliente);
			
			// 'R' reads the POS_RazaoSocial column, and any other value reads POS_NomeFantasia.
			int posicaoMostrar = (Parametros.Cliente_NomeExibicao == 'R') ? RepositorioCliente.POS_RazaoSocial : RepositorioCliente.POS_NomeFantasia;
			
			if (cursorCliente != null){
				// An empty cursor leaves the label unchanged. The cursor is closed in both cases.
				if (cursorCliente.moveToFirst()) tvCliente.setText(codigoCliente + " - " + cursorCliente.getString(posicaoMostrar));
				cursorCliente.close();
			}
		}else{ // Esconder o TextVIew
			codigoCliente = null;
			
			// The label is shrunk by clearing margins and setting a height of 10 px, without
			// changing visibility. The cast throws if the parent's layout params are not margin
			// params.
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tvCliente.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			tvCliente.setLayoutParams(layoutParams);
			tvCliente.setHeight(10);
		}
		
		
		// Atualizar Valores //
		valorTotal = RepositorioCobranca.instance().somarCobrancas(0, codigoCliente);
		valorVencido = RepositorioCobranca.instance().somarCobrancas(2, codigoCliente);
		// Not overdue is derived rather than queried. For example, a total of 1000.00 with 300.00
		// overdue gives 700.00.
		valorNaoVencido = valorTotal.subtract(valorVencido);
		valorVenceSemana = RepositorioCobranca.instance().somarCobrancas(3, codigoCliente);
		
		// Preencher Filtro //
		CobrancaSpinnerSimplesAdapter sad = new CobrancaSpinnerSimplesAdapter(this, String.valueOf(valorTotal), String.valueOf(valorNaoVencido), String.valueOf(valorVencido), String.valueOf(valorVenceSemana));
		// The labels keep the values from onCreate. Filter changes and onResume do not rebuild
		// this adapter.
		sFiltro.setAdapter(sad);
		
		// Evento no Spinner //
		sFiltro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Reselecting the current filter, including the initial position 0 callback, is
				// ignored, so only a real change triggers the sums and reload.
				if (filtroCobranca != parent.getSelectedItemPosition()){
					filtroCobranca = parent.getSelectedItemPosition();
					
					valorTotal = RepositorioCobranca.instance().somarCobrancas(filtroCobranca, codigoCliente);
					
					// The overdue figure follows the filter. Filter 0 uses the overdue sum, filter
					// 1 uses zero at the operation scale, filter 2 equals the filtered total, and
					// filter 3 uses code 4.
					if (filtroCobranca == 0){
						valorVencido = RepositorioCobranca.instance().somarCobrancas(2, codigoCliente);
					}
					else if (filtroCobranca == 1){
						valorVencido = (new BigDecimal("0")).setScale(Util.casasDecimaisOperacao(),BigDecimal.ROUND_DOWN);
					}
					else if (filtroCobranca == 2){
						valorVencido = valorTotal;
					}
					else if (filtroCobranca == 3){
						// Somente os vencidos dentre os que vencem na semana
						valorVencido = RepositorioCobranca.instance().somarCobrancas(4, codigoCliente);
					}
					
					preencherListaCobrancas();
					preencherValoresSomados();
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Constantes.activityAberta = this.getClass();
		
		// The list and totals are rebuilt on every resume, including the return from
		// DetalhesCobranca.
		preencherListaCobrancas();
		preencherValoresSomados();
	}

	private void preencherValoresSomados(){
		tvTotal.setText("R$ " + Formatador.formataValor(valorTotal.toString()));
		tvTotalVencido.setText("R$ " + Formatador.formataValor(valorVencido.toString()));
	}
	
	private void preencherListaCobrancas(){
		
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		try{
			
			// The attach must come before the query. The finally block detaches even when the
			// query or date parsing throws.
			Repositorio.attach("Argos.db3", "ArgosPedidos.db3", "/data/data/raldetec.argos/databases/");
			
			Cursor cursor = RepositorioCobranca.instance().listarCobrancasVisao(filtroCobranca,codigoCliente);
			
			if (cursor != null){
				
				// These accumulators hold the amounts of the charge being grouped and are reset
				// whenever a new charge id starts.
				BigDecimal valorRecebido = BigDecimal.ZERO;
				BigDecimal valorPendente = BigDecimal.ZERO;
				
				Map<String, String> linha = null;
				
				// Cada cobrança pode vir em várias linhas (uma por recebimento)
				int idCobranca = -1;
				boolean conditionDate = false;
				// Merging relies on rows of one charge arriving consecutively. An id that
				// reappears later starts a second list entry.
				while (cursor.moveToNext()){
					// The -1 start makes the first row open a group. Any change of id closes the
					// previous charge before a new map is built.
					if (cursor.getInt(0) != idCobranca){
						idCobranca = cursor.getInt(0);

						if (linha != null){
							// Pending wins over received. For example, 50.00 pending and 20.00
							// received gives "1" and "50.00". If both are zero, both keys get
							// empty strings.
							if (valorPendente.compareTo(BigDecimal.ZERO) != 0){
								linha.put("RecebimentoPendente", "1");
								linha.put("Recebimento", valorPendente.toString());
							}
							else if (valorRecebido.compareTo(BigDecimal.ZERO) != 0){
								linha.put("RecebimentoPendente", "0");
								linha.put("Recebimento", valorRecebido.toString());
							}
							else{
								linha.put("RecebimentoPendente", "");
								linha.put("Recebimento", "");
							}
							list.add(linha);

						}

						linha = new HashMap<String, String>();
						
						valorRecebido = BigDecimal.ZERO;
						valorPendente = BigDecimal.ZERO;
						
						linha.put("IdCobranca", cursor.getString(0));
						linha.put("CodigoCliente", cursor.getString(1));
						linha.put("NomeCliente", cursor.getString(2));
						linha.put("DataVencimento", cursor.getString(3));
						linha.put("ValorSemJuros", cursor.getString(4));
						linha.put("ValorComJuros", cursor.getString(5));
						linha.put("Atraso", cursor.getString(6));

						// Each row's amount is column 9 plus column 10. It counts as pending when
						// column 11 is empty. It counts as received when column 8 is empty, or
						// when the column 11 date is strictly after the column 8 date. Equal dates
						// add to neither total.
						conditionDate = cursor.getString(8) != null && cursor.getString(8).length() > 0;
						boolean conditionDateReceipt = cursor.getString(11) != null && cursor.getString(11).length() > 0;

							//Recebido nao reconciliado
						if (!conditionDateReceipt) {
							valorPendente = valorPendente.add(bigDecimal(cursor.getString(9))).add(bigDecimal(cursor.getString(10)));
							// The continue only skips the received checks for this first row; the
							// loop moves on to the next row.
							continue;
						}

						if(conditionDate) {

							// The two columns are parsed with different patterns: column 11 as
							// dd/MM/yyyy and column 8 as yyyy-MM-dd.
							Date dateConciliation =  DataUtil.transformaDate(cursor.getString(11), "dd/MM/yyyy");
							Date dateReceipt = DataUtil.transformaDate(cursor.getString(8), "yyyy-MM-dd");
							if (dateConciliation.after(dateReceipt)) {
								valorRecebido = valorRecebido.add(bigDecimal(cursor.getString(9))).add(bigDecimal(cursor.getString(10)));
							}
						} else {
							valorRecebido = valorRecebido.add(bigDecimal(cursor.getString(9))).add(bigDecimal(cursor.getString(10)));
						}

					}
					else{
							// Later rows of the same charge only add to the accumulators and use
							// the same three-way classification as the first row.
							conditionDate = cursor.getString(8) != null && cursor.getString(8).length() > 0;
							boolean conditionDateReceipt = cursor.getString(11) != null && cursor.getString(11).length() > 0;

							//Recebido nao reconciliado
							if (!conditionDateReceipt) {
								valorPendente = valorPendente.add(bigDecimal(cursor.getString(9))).add(bigDecimal(cursor.getString(10)));
							}
							else if(conditionDate) {
								//Data de recebimento e menor que a da conciliacao
								Date dateConciliation =  DataUtil.transformaDate(cursor.getString(11), "dd/MM/yyyy");
								Date dateReceipt = DataUtil.transformaDate(cursor.getString(8), "yyyy-MM-dd");
								if (dateConciliation.after(dateReceipt)) {
									valorRecebido = valorRecebido.add(bigDecimal(cursor.getString(9))).add(bigDecimal(cursor.getString(10)));
								}
							} else {
								valorRecebido = valorRecebido.add(bigDecimal(cursor.getString(9))).add(bigDecimal(cursor.getString(10)));
							}
					}
				}
				
				// The loop only flushes a charge when the id changes, so the last one is flushed
				// here. An empty cursor leaves linha null and the list empty.
				if (linha != null){
					if (valorPendente.compareTo(BigDecimal.ZERO) != 0) // Valores Pendentes //
					{
						linha.put("RecebimentoPendente", "1");
						linha.put("Recebimento", valorPendente.toString());
					}
					else if (valorRecebido.compareTo(BigDecimal.ZERO) != 0) // Valores Recebidos //
					{
						linha.put("RecebimentoPendente", "0");
						linha.put("Recebimento", valorRecebido.toString());
					}
					else // Sem Nenhum //
					{
						linha.put("RecebimentoPendente", "");
						linha.put("Recebimento", "");
					}
					list.add(linha);
				}
				
				cursor.close();
			}
			
		}
		finally{
			Repositorio.detach("Argos.db3");
		}
		
		// IdCobranca is not bound to any view but stays in each map for the click handler.
		CobrancaSimpleAdapter adapter = new CobrancaSimpleAdapter(this, list, R.layout.linhacobranca, new String[]{"CodigoCliente", "NomeCliente", 
				"DataVencimento", "ValorSemJuros", "ValorComJuros", "Atraso","Recebimento", "RecebimentoPendente"}, 
				new int[]{R.id.tvCodigoCliente_linhacobranca, R.id.tvCliente_linhacobranca, R.id.tvDataVencimento_linhacobranca, R.id.tvValorSemJuros_linhacobranca, R.id.tvValorComJuros_linhacobranca, R.id.tvAtraso_linhacobranca, R.id.tvValorRecebido_linhacobranca, R.id.tvRecebimentoPendente_linhacobranca});
		
		lvCobrancas.setAdapter(adapter);

		// The listener is replaced on every reload. It reads the id back from the map built above.
		lvCobrancas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				int idCobranca = Integer.parseInt((String) ((HashMap<String, String>)  parent.getItemAtPosition(position)).get("IdCobranca"));

				setParametroInt("ID_COBRANCA",idCobranca);

				if (codigoCliente != null && codigoCliente.length() > 0){
					// Set only when the screen is filtered by one customer.
					setParametroInt("APRESENTAR_BOTAO_CLIENTE",-1);
				}

				posicaoItemSelecionado = lvCobrancas.getFirstVisiblePosition();

				comecarNovaActivity(DetalhesCobranca.class,false);
			}
		});

		// The setSelection call runs after setAdapter, so the saved position applies to the
		// freshly built list.
		if (posicaoItemSelecionado > 0) lvCobrancas.setSelection(posicaoItemSelecionado);
	}
	
	/**
	 * Null or empty gives zero, and other text is truncated to Util.casasDecimaisOperacao() places
	 * with ROUND_DOWN. For example, "12.349" at 2 places gives 12.34. Text that is not numeric
	 * makes the BigDecimal constructor throw NumberFormatException.
	 */
	private static BigDecimal bigDecimal(String valor){
		if (valor != null && valor.length() > 0)
			return new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
		else
			return BigDecimal.ZERO.setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
	}
}
