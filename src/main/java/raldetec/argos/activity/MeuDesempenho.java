/*
 * Shows the seller's sales performance. On creation it reads the seller groups and offers a group
 * spinner only when there is more than one group. It then loads the seller row for the chosen
 * group, or for a null group, into preencherInformacoesVendedor, which fills the amounts, cota
 * percentages, client counts, flex values, last sync time and overdue total. Picking another group
 * reruns the same query and fill through GrupoVendedorSelectedListener, and both paths share the
 * grupo field. A button to the subgroup screen appears only when group metas exist.
 */
package raldetec.argos.activity;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.math.BigDecimal;

import mob10.android.framework.adapter.SpinnerSimplesCursorAdapter;
import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioCobranca;
import raldetec.argos.bd.RepositorioSincronizacao;
import raldetec.argos.bd.RepositorioVendedor;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Parametros;

public class MeuDesempenho extends ArgosActivity {
	private Spinner sGrupoVendedor;
	/**
	 * Group text taken from column 1 of the groups cursor. It stays null when there is at most one
	 * group, so the seller query then runs with a null group.
	 */
	private String grupo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meudesempenho);
		
		Cursor c = RepositorioVendedor.instance().retornarGruposVendedor(RepositorioVendedor.COL_id, RepositorioVendedor.COL_Grupo);
		
		sGrupoVendedor = (Spinner)findViewById(R.id.sGrupoVendedor_meudesempenho);
		// Hidden by default; it is made visible only in the multi-group branch below.
		sGrupoVendedor.setVisibility(View.INVISIBLE);
		
		if (c != null) {
			if (c.getCount() > 1) {
				// The adapter keeps reading this cursor, so its lifetime is handed to the activity
				// instead of being closed here. With one group or none, the cursor is closed at
				// once.
				startManagingCursor(c);
				
				sGrupoVendedor.setVisibility(View.VISIBLE);
				
				SpinnerSimplesCursorAdapter adapter = new SpinnerSimplesCursorAdapter(this, R.layout.linha_filtro, c,
						new String[] { RepositorioVendedor.COL_Grupo }, new int[] { R.id.tvFiltro_linhafiltro });
				
				sGrupoVendedor.setAdapter(adapter);
				sGrupoVendedor.setOnItemSelectedListener(new GrupoVendedorSelectedListener());
				
				// Position 0 is the spinner's initial selection, so the first group is loaded
				// first and matches what the spinner shows.
				c.moveToFirst();
				grupo = c.getString(1);
			} else
				c.close();
		}
		
		// The order of these columns fixes the indexes read in preencherInformacoesVendedor: 0
		// code, 1 name, 2 vendas, 3 cota, 4 pedidos, 5 atendidos, 6 client count, 8 unit sales, 9
		// unit cota, 10 flex percentage and 11 flex mensal. Index 7 is not read there.
		Cursor cVendedor = RepositorioVendedor.instance().retornarInformacoesVendedorPorGrupo(
				grupo,
				RepositorioVendedor.COL_Codigo, 
				RepositorioVendedor.COL_Nome, 
				RepositorioVendedor.COL_Vendas, 
				RepositorioVendedor.COL_Cota, 
				RepositorioVendedor.COL_Pedidos, 
				RepositorioVendedor.COL_Atendidos, 
				RepositorioVendedor.COL_QuantidadeClientes, 
				RepositorioVendedor.COL_UltimaVenda,
				RepositorioVendedor.COL_VendasUnidades,
				RepositorioVendedor.COL_CotaUnidades,
				RepositorioVendedor.COL_FlexPercentual,
				RepositorioVendedor.COL_FlexMensal);
		
		preencherInformacoesVendedor(cVendedor);
		
		Cursor cMeta = null;
		// Any exception while checking group metas is swallowed, which leaves the subgroup button
		// in its layout state. Closing is wrapped in its own try, so a failure there is ignored as
		// well.
		try {
			cMeta = RepositorioVendedor.instance().listarGruposVendedorMetas();
			
			if (cMeta != null){
				if (cMeta.getCount() > 0) {
					Button bVerSubgrupos = (Button)findViewById(R.id.bVerSubgrupos_meudesempenho);
					bVerSubgrupos.setVisibility(View.VISIBLE);
					bVerSubgrupos.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							comecarNovaActivity(MeuDesempenhoSubgrupo.class, false);
						}
					});
				}
			}
		}
		catch (Exception e) { }
		finally {
			try {
				cMeta.close();
			}
			catch (Exception e) { }
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Records in a shared static field which activity class is in front.
		Constantes.activityAberta = this.getClass();
	}
	
	/**
	 * Fills the performance views from the first row of c and then closes c. With a null cursor
	 * nothing changes. With an empty cursor only the overdue total is refreshed.
	 */
	public void preencherInformacoesVendedor(Cursor c) {
		if (c != null) {
			if (c.moveToFirst()) {
				TextView tvNomeVendedor = (TextView) findViewById(R.id.tvNomeVendedor_meudesempenho);
				tvNomeVendedor.setText(c.getString(0) + " - " + c.getString(1));
				
				TextView tvVendas = (TextView) findViewById(R.id.tvVendas_meudesempenho);
				tvVendas.setText("R$ " + Formatador.formataValor(c.getDouble(2)));
				
				TextView tvCota = (TextView) findViewById(R.id.tvCota_meudesempenho);
				tvCota.setText("R$ " + Formatador.formataValor(c.getDouble(3)));
				
				TextView tvCotaAtingida = (TextView) findViewById(R.id.tvCotaAtingida_meudesempenho);
				// Without a cota above zero the percentage is taken as zero and falls into the
				// red branch. Example: 4500 sold
				// against 6000 gives 75, which is yellow.
				double porcentagem = (c.getDouble(3) > 0) ? (c.getDouble(2) * 100) / (c.getDouble(3)) : 0;
				tvCotaAtingida.setText(Formatador.formataValor(porcentagem) + "%");
				// Bands are below 60 red with white text, from 60 up to but not including 100
				// yellow, and 100 or more green.
				if (porcentagem < 60) {
					tvCotaAtingida.setBackgroundColor(Color.RED);
					tvCotaAtingida.setTextColor(Color.WHITE);
				} else if (porcentagem >= 60 && porcentagem < 100) {
					tvCotaAtingida.setBackgroundColor(Color.YELLOW);
					tvCotaAtingida.setTextColor(Color.BLACK);
				} else {
					tvCotaAtingida.setBackgroundColor(Color.GREEN);
					tvCotaAtingida.setTextColor(Color.BLACK);
				}
				
				TextView tvPedidos = (TextView) findViewById(R.id.tvPedidos_meudesempenho);
				tvPedidos.setText(c.getString(4));
				
				TextView tvClientes = (TextView) findViewById(R.id.tvClientes_meudesempenho);
				// Shows served clients over total clients, for example 12/40.
				tvClientes.setText(c.getString(5) + "/" + c.getString(6));
				
				TextView tvUltimaAtualizacao = (TextView) findViewById(R.id.tvUltimaAtualizacao_meudesempenho);
				// The last sync time is stored as yyyy-MM-dd HH:mm:ss and shown as dd/MM/yyyy
				// HH:mm:ss after "Até". Nothing is written when no row exists.
				Cursor c2 = RepositorioSincronizacao.instance().retornarSincronizacao("ultimaAtualizacao");
				if (c2 != null) {
					if (c2.moveToFirst())
						tvUltimaAtualizacao.setText("At\u00e9 " + DataUtil.formataData(DataUtil.transformaDate(c2.getString(0), "yyyy-MM-dd HH:mm:ss"), "dd/MM/yyyy HH:mm:ss"));
					c2.close();
				}

				TextView tvVendasUnidades = (TextView) findViewById(R.id.tvVendasUnidades_meudesempenho);
				Double vendidoUnidades = c.getDouble(8);
				tvVendasUnidades.setText(Formatador.formataValor(vendidoUnidades));
				
				TableLayout tlDesempenho = (TableLayout) findViewById(R.id.tlDesempenho_meudesempenho);
				Double cotaUnidades = c.getDouble(9);
				if ((cotaUnidades != null) && (cotaUnidades > 0)) {
					findViewById(R.id.trCotaUnidades_meudesempenho).setVisibility(View.VISIBLE);
					findViewById(R.id.trPercentualUnidades_meudesempenho).setVisibility(View.VISIBLE);
					TextView tvCotaUnidades = (TextView) findViewById(R.id.tvCotaUnidades_meudesempenho);
					tvCotaUnidades.setText(Formatador.formataValor(c.getDouble(9)));
					TextView tvPercentualUnidades = (TextView) findViewById(R.id.tvPercentualUnidades_meudesempenho);
					// Uses the same bands as the money cota. For example, 30 units sold against a
					// 40-unit cota gives 75, which is yellow. The enclosing check keeps the
					// divisor above zero.
					double porcentagemUnidades = (vendidoUnidades * 100) / (cotaUnidades);
					tvPercentualUnidades.setText(Formatador.formataValor(porcentagemUnidades) + "%");
					if (porcentagemUnidades < 60) {
						tvPercentualUnidades.setBackgroundColor(Color.RED);
						tvPercentualUnidades.setTextColor(Color.WHITE);
					} else if (porcentagemUnidades >= 60 && porcentagemUnidades < 100) {
						tvPercentualUnidades.setBackgroundColor(Color.YELLOW);
						tvPercentualUnidades.setTextColor(Color.BLACK);
					} else {
						tvPercentualUnidades.setBackgroundColor(Color.GREEN);
						tvPercentualUnidades.setTextColor(Color.BLACK);
					}
				} else {
					TableRow trCotaUnidades = (TableRow) findViewById(R.id.trCotaUnidades_meudesempenho);
					TableRow trPercentualUnidades = (TableRow) findViewById(R.id.trPercentualUnidades_meudesempenho);
					// These rows are hidden, not removed, so they are shown again when another
					// group with a unit cota is selected.
					trCotaUnidades.setVisibility(View.GONE);
					trPercentualUnidades.setVisibility(View.GONE);
				}
				
				// When accumulated flex is in use, the flex percentage row is removed from the
				// table rather than hidden, so it does not come back on later group changes.
				if (!Parametros.Pedido_ConsiderarFlexAcumulado) {
					TextView tvFlexPercentual = (TextView) findViewById(R.id.tvFlexPercentual_meudesempenho);
					tvFlexPercentual.setText(Formatador.formataValor(c.getDouble(10)) + "%");
				} else
					tlDesempenho.removeView((TableRow) findViewById(R.id.trFlexPercentual_meudesempenho));
				
				TextView tvFlexMensal = (TextView) findViewById(R.id.tvFlexMensal_meudesempenho);
				tvFlexMensal.setText("R$ " + Formatador.formataValor(c.getDouble(11)));
			}
			
			// The cursor is closed here whether or not a row was found.
			c.close();
			
			// Obtem a somatória da inadimplencia
			BigDecimal somaCobranca = RepositorioCobranca.instance().somarCobrancas(2, null);
			
			// The overdue total sits outside the moveToFirst check, so it is shown even when the
			// seller cursor has no row.
			TextView tvInadimplencia = (TextView) findViewById(R.id.tvInadimplencia_meudesempenho);
			tvInadimplencia.setText("R$ " + Formatador.formataValor(somaCobranca.toString()));
		}
	}
	
	public class GrupoVendedorSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position,
				long id) {
			// For a cursor adapter, the item is the cursor moved to that position. Column 1 is the
			// group, as in the query in onCreate.
			Cursor item = (Cursor) parent.getItemAtPosition(position);
			if (item != null) {
				grupo = item.getString(1);
				
				Cursor cVendedor = RepositorioVendedor.instance().retornarInformacoesVendedorPorGrupo(
						grupo,
						RepositorioVendedor.COL_Codigo, 
						RepositorioVendedor.COL_Nome, 
						RepositorioVendedor.COL_Vendas, 
						RepositorioVendedor.COL_Cota, 
						RepositorioVendedor.COL_Pedidos, 
						RepositorioVendedor.COL_Atendidos, 
						RepositorioVendedor.COL_QuantidadeClientes, 
						RepositorioVendedor.COL_UltimaVenda,
						RepositorioVendedor.COL_VendasUnidades,
						RepositorioVendedor.COL_CotaUnidades,
						RepositorioVendedor.COL_FlexPercentual,
						RepositorioVendedor.COL_FlexMensal);
						
				// Refills the whole screen for the newly chosen group.
				preencherInformacoesVendedor(cVendedor);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	}
}
