/*
 * Shows the seller's goals per subgroup of a chosen group. onCreate lists the groups that have
 * metas into a spinner and loads the subgroups of the first one. Each spinner selection reloads
 * through preencherInformacoesVendedor, using the code read from the selected row's view. That
 * method sets the seller header and last sync time, then turns each subgroup row into a map of
 * display strings for SubgrupoAdapter, including the achieved percentage of the financial meta.
 */
package raldetec.argos.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import mob10.android.framework.adapter.SpinnerSimplesAdapter;
import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.SubgrupoAdapter;
import raldetec.argos.bd.RepositorioSincronizacao;
import raldetec.argos.bd.RepositorioVendedor;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Util;

public class MeuDesempenhoSubgrupo extends ArgosActivity {
	private Spinner sGrupoVendedor;
	private ListView lvSubgrupos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meudesempenhosubgrupo);

		sGrupoVendedor = (Spinner)findViewById(R.id.sGrupoVendedor_meudesempenhosubgrupo);
		lvSubgrupos = (ListView)findViewById(R.id.lvSubgrupos_meudesempenhosubgrupo);

		// Holds the code of the first group read below. It stays null if there are no groups, and
		// the subgroup query then receives null.
		String codigoGrupo = null;
		Cursor cGrupo = RepositorioVendedor.instance().listarGruposVendedorMetas();
		ArrayList<HashMap<String, String>> listaGrupo = new ArrayList<HashMap<String, String>>();
		if (cGrupo != null) {
			while (cGrupo.moveToNext()) {
				if (codigoGrupo == null)
					codigoGrupo = cGrupo.getString(0);

				HashMap<String, String> item = new HashMap<String, String>();
				item.put("Codigo", cGrupo.getString(0));
				// Column 0 is the group code used for lookups; column 1 is shown after "GRUPO ".
				item.put("Descricao", "GRUPO " + cGrupo.getString(1));
				listaGrupo.add(item);
			}
			cGrupo.close();
		}

		SpinnerSimplesAdapter adapter = new SpinnerSimplesAdapter(this, listaGrupo, R.layout.linha_filtro_grupo, 
				new String[] { "Codigo", "Descricao" }, new int[] { R.id.tvCodigo_linhafiltrogrupo, R.id.tvDescricao_linhafiltrogrupo });

		sGrupoVendedor.setAdapter(adapter);
		sGrupoVendedor.setOnItemSelectedListener(new GrupoVendedorSelectedListener());

		preencherInformacoesVendedor(codigoGrupo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Constantes.activityAberta = this.getClass();
	}

	public void preencherInformacoesVendedor(String codigoGrupo) {
		// Queried with a null group, so the header does not change with the selection.
		Cursor cVendedor = RepositorioVendedor.instance().retornarInformacoesVendedorPorGrupo(
				null,
				RepositorioVendedor.COL_Codigo, 
				RepositorioVendedor.COL_Nome, 
				RepositorioVendedor.COL_UltimaVenda);

		if (cVendedor != null) {
			if (cVendedor.moveToFirst()) {
				TextView tvNomeVendedor = (TextView) findViewById(R.id.tvNomeVendedor_meudesempenhosubgrupo);
				tvNomeVendedor.setText(cVendedor.getString(0) + " - " + cVendedor.getString(1));

				TextView tvUltimaAtualizacao = (TextView) findViewById(R.id.tvUltimaAtualizacao_meudesempenhosubgrupo);
				Cursor c2 = RepositorioSincronizacao.instance().retornarSincronizacao("ultimaAtualizacao");
				if (c2 != null) {
					if (c2.moveToFirst())
						tvUltimaAtualizacao.setText("At\u00e9 " + DataUtil.formataData(DataUtil.transformaDate(c2.getString(0), "yyyy-MM-dd HH:mm:ss"), "dd/MM/yyyy HH:mm:ss"));
					c2.close();
				}
			}
			cVendedor.close();
		}

		// Columns read below: 0 code, 1 description, 2 financial meta, 3 positivação meta, 4
		// financial realizado, 5 realizado positivação and 6 extra.
		Cursor c = RepositorioVendedor.instance().listarSubgruposVendedorMetas(codigoGrupo);

		ArrayList<HashMap<String, String>> listaSubgrupo = new ArrayList<HashMap<String, String>>();
		if (c != null) {
			while (c.moveToNext()) {
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("codigoSubGrupo", c.getString(0));
				item.put("descricaoSubGrupo", c.getString(1));
				String meta = c.getString(2);
				// Null or empty amounts become empty strings, so the row shows a blank cell.
				if ((meta != null) && (meta.length() > 0))
					item.put("metaFinanceira", Formatador.formataValor(meta));
				else
					item.put("metaFinanceira", "");

				String realizado = c.getString(4);
				if ((realizado != null) && (realizado.length() > 0))
					item.put("realizadoFinanceiro", Formatador.formataValor(realizado));
				else
					item.put("realizadoFinanceiro", "");

				// The percentage is realizado times 100 divided by meta, truncated at each step to
				// Util.casasDecimaisOperacao() places. With 2 places, realizado 750.509 and meta
				// 1000 give 750.50, then 75050.00, then 75.05. A null, non-numeric or zero meta,
				// or a bad realizado, lands in the catch and leaves the cell blank.
				try {
					BigDecimal bMeta = new BigDecimal(meta);
					bMeta = bMeta.setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
					BigDecimal bRealizado = new BigDecimal(realizado);
					bRealizado = bRealizado.setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);

					BigDecimal bPorcentagem = bRealizado.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
					bPorcentagem = bPorcentagem.divide(bMeta, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);

					item.put("realizadoPorcentagem", Formatador.formataValor(bPorcentagem.toString()) + "%");
				}
				catch (Exception e) {
					item.put("realizadoPorcentagem", "");
				}

				item.put("metaPositivacao", c.getString(3));
				item.put("realizadoPositivacao", c.getString(5));
				item.put("extra", c.getString(6));

				listaSubgrupo.add(item);
			}
			c.close();
		}

		// A new adapter is built on each call, replacing the previous list.
		SubgrupoAdapter adapter = new SubgrupoAdapter(this, listaSubgrupo, R.layout.linha_vendedor_subgrupo,
			new String[] { 
				"codigoSubGrupo", 
				"descricaoSubGrupo", 
				"metaFinanceira", 
				"realizadoFinanceiro", 
				"realizadoPorcentagem",
				"metaPositivacao", 
				"realizadoPositivacao",
				"extra" 
			},
			new int[] {
				R.id.tvCodigoSubGrupo_linhavendedorsubgrupo,
				R.id.tvDescricaoSubGrupo_linhavendedorsubgrupo,
				R.id.tvMetaFinanceira_linhavendedorsubgrupo,
				R.id.tvRealizadoFinanceiro_linhavendedorsubgrupo,
				R.id.tvRealizadoPorcentagem_linhavendedorsubgrupo,
				R.id.tvMetaPositivacao_linhavendedorsubgrupo,
				R.id.tvRealizadoPositivacao_linhavendedorsubgrupo,
				R.id.tvExtra_linhavendedorsubgrupo
			});

		lvSubgrupos.setAdapter(adapter);
	}

	public class GrupoVendedorSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// The code is read back from the selected row's view, which the spinner adapter fills
			// from the Codigo key.
			TextView tvCodigo = (TextView)v.findViewById(R.id.tvCodigo_linhafiltrogrupo);
			String codigo = tvCodigo.getText().toString();

			preencherInformacoesVendedor(codigo);
		}

		@Override
		public void onNothingSelected(AdapterView arg0) { }
	}
}
