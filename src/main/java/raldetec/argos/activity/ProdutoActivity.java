/*
 * Shows a product's details: onCreate reads the product code, presentation code, UF and required
 * multiple through getParametroString, binds the views, then preencherInformacoes fills them from
 * two RepositorioProduto queries. The first cursor supplies description, supplier, stock, unit,
 * weight, four discount figures and six price/reference pairs, all by column position; entries
 * without a positive value are removed or hidden. The second query, by product code alone,
 * supplies the EAN13 and EAN14 codes. Money values pass through BigDecimal truncated to
 * Util.casasDecimaisOperacao() decimal places, and when Parametros.Produto_CalcularMargem is set
 * the reference column shows a margin percentage instead of a price.
 */
package raldetec.argos.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.HashMap;

import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioProduto;
import raldetec.argos.bd.RepositorioTabelaPreco;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class ProdutoActivity extends ArgosActionBarActivity
{
	private TextView tvDescricao, tvFornecedor, tvEstoque, tvDescontoAutomatico, tvDescontoPorQtd,
			tvDescontoMaxVendedor, tvDescontoMaxEmpresa, tvPreco1, tvPreco2, tvPreco3, tvPreco4, tvPreco5,
			tvPreco6, tvReferencia1, tvReferencia2, tvReferencia3, tvReferencia4, tvReferencia5,
			tvReferencia6, tvMultiploObrigatorio, tvPeso, tvUnidade, tvEAN13, tvEAN14, tvLabelPeso;
	/**
	 * Keys for the product query; uf is passed along with both codes to retornarProduto.
	 */
	private String codigoApresentacao, codigoProduto, uf;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_produto);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Detalhes Produto");
		codigoApresentacao = getParametroString("CODIGO_APRESENTACAO");
		codigoProduto = getParametroString("CODIGO_PRODUTO");
		uf = getParametroString("UF_PRODUTOS");
		int qtdMultiplaObrigatoria = 0;
		// A missing or non-numeric value leaves 0, so the required-multiple text is not set.
		try
		{
			qtdMultiplaObrigatoria = Integer.valueOf(getParametroString("MULTIPLO_OBRIGATORIO"));
		}
		catch (Exception e)
		{}
		tvDescricao = (TextView)findViewById(R.id.tvProduto_produto);
		tvFornecedor = (TextView)findViewById(R.id.tvFornecedor_produto);
		tvEstoque = (TextView)findViewById(R.id.tvEstoque_produto);
		tvPeso = (TextView)findViewById(R.id.tvPeso_produto);
		tvLabelPeso = (TextView)findViewById(R.id.tvLabelPeso_produto);
		tvUnidade = (TextView)findViewById(R.id.tvUnidade_produto);
		tvMultiploObrigatorio = (TextView)findViewById(R.id.tvQtdMultipla_produto);
		tvDescontoAutomatico = (TextView)findViewById(R.id.tvDescontoAutomatico_produto);
		tvDescontoPorQtd = (TextView)findViewById(R.id.tvDescontoPorQtd_produto);
		tvDescontoMaxVendedor = (TextView)findViewById(R.id.tvDescontoMaxVendedor_produto);
		tvDescontoMaxEmpresa = (TextView)findViewById(R.id.tvDescontoMaxEmpresa_produto);
		tvPreco1 = (TextView)findViewById(R.id.tvPreco1_produto);
		tvReferencia1 = (TextView)findViewById(R.id.tvReferencia1_produto);
		tvPreco2 = (TextView)findViewById(R.id.tvPreco2_produto);
		tvReferencia2 = (TextView)findViewById(R.id.tvReferencia2_produto);
		tvPreco3 = (TextView)findViewById(R.id.tvPreco3_produto);
		tvReferencia3 = (TextView)findViewById(R.id.tvReferencia3_produto);
		tvPreco4 = (TextView)findViewById(R.id.tvPreco4_produto);
		tvReferencia4 = (TextView)findViewById(R.id.tvReferencia4_produto);
		tvPreco5 = (TextView)findViewById(R.id.tvPreco5_produto);
		tvReferencia5 = (TextView)findViewById(R.id.tvReferencia5_produto);
		tvPreco6 = (TextView)findViewById(R.id.tvPreco6_produto);
		tvReferencia6 = (TextView)findViewById(R.id.tvReferencia6_produto);
		tvEAN13 = (TextView)findViewById(R.id.tvEAN13_produto);
		tvEAN14 = (TextView)findViewById(R.id.tvEAN14_produto);
		if (qtdMultiplaObrigatoria > 0)
			tvMultiploObrigatorio.setText("* M\u00faltiplo obrigat\u00f3rio: " + qtdMultiplaObrigatoria);
		preencherInformacoes();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Constantes.activityAberta = getClass();
	}

	private void preencherInformacoes()
	{
		// Columns are read by index, so the query's column order is a contract: 1 to 5 text
		// fields, 6 to 10 discounts, 11 to 22 six price/reference pairs, 23 weight.
		Cursor cursor = RepositorioProduto.instance().retornarProduto(codigoProduto, codigoApresentacao, uf);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				tvDescricao.setText(cursor.getString(1) + " - " + cursor.getString(2));
				tvFornecedor.setText("(" + cursor.getString(3) + ")");
				tvEstoque.setText(cursor.getString(4));
				tvUnidade.setText(cursor.getString(5));
				// Weight shows only when positive; INVISIBLE keeps the layout space of the hidden
				// label and value.
				double peso = cursor.getDouble(23);
				if (peso > 0)
				{
					tvPeso.setVisibility(View.VISIBLE);
					tvLabelPeso.setVisibility(View.VISIBLE);
					tvPeso.setText(formataValor(peso) + "kg");
				}
				else
				{
					tvPeso.setVisibility(View.INVISIBLE);
					tvLabelPeso.setVisibility(View.INVISIBLE);
				}
				// Each discount row is removed from the table when its value is not positive, so
				// the remaining rows close up.
				TableLayout tlDescontos = ((TableLayout)findViewById(R.id.tlDescontos_produto));
				double descontoAutomatico = cursor.getDouble(6);
				if (descontoAutomatico > 0)
					tvDescontoAutomatico.setText(descontoAutomatico + "%");
				else
					tlDescontos.removeView(findViewById(R.id.trDescontoAutomatico_produto));
				double pDescontoPorQuantidade = cursor.getDouble(7);
				double descontoPorQuantidade = cursor.getDouble(8);
				// Doubles concatenate with a decimal part, e.g. quantity 10 and 5 percent give
				// "#10.0 / 5.0%".
				if (descontoPorQuantidade > 0)
					tvDescontoPorQtd.setText("#" + descontoPorQuantidade + " / " + pDescontoPorQuantidade
							+ "%");
				else
					tlDescontos.removeView(findViewById(R.id.trDescontoPorQtd_produto));
				double descontoMaxVendedor = cursor.getDouble(9);
				if (descontoMaxVendedor > 0)
					tvDescontoMaxVendedor.setText(descontoMaxVendedor + "%");
				else
					tlDescontos.removeView(findViewById(R.id.trDescontoMaxVendedor_produto));
				double descontoMaxEmpresa = cursor.getDouble(10);
				if (descontoMaxEmpresa > 0)
					tvDescontoMaxEmpresa.setText(descontoMaxEmpresa + "%");
				else
					tlDescontos.removeView(findViewById(R.id.trDescontoMaxEmpresa_produto));
				// The whole discount table is hidden only when all four values are exactly zero.
				if (descontoAutomatico == 0 && descontoPorQuantidade == 0 && descontoMaxVendedor == 0
						&& descontoMaxEmpresa == 0)
					findViewById(R.id.tlDescontos_produto).setVisibility(View.INVISIBLE);
				// In margin mode the reference column header is relabelled, and each slot below
				// shows calculaMargem instead of a price.
				if (Parametros.Produto_CalcularMargem)
					((TextView)findViewById(R.id.tvLabelReferencia_produto)).setText("Margem");
				HashMap<Integer, String> tabelas = RepositorioTabelaPreco.instance()
						.retornarHashTabelaPreco();
				double preco1 = cursor.getDouble(11);
				double referencia1 = cursor.getDouble(12);
				// Slot 1 shows only when its price is positive and price table 1 exists in the map
				// from RepositorioTabelaPreco; otherwise its whole row is hidden. Slots 2 to 6
				// repeat this with columns 13 to 22 and table keys 2 to 6.
				if (preco1 > 0 && tabelas.containsKey(1))
				{
					tvPreco1.setText("R$ " + formataValor(preco1));
					if (Parametros.Produto_CalcularMargem)
						tvReferencia1.setText(calculaMargem("" + preco1, "" + referencia1));
					else
						tvReferencia1.setText("R$ " + formataValor(referencia1));
				}
				else
					findViewById(R.id.rlValores1_produto).setVisibility(View.INVISIBLE);
				double preco2 = cursor.getDouble(13);
				double referencia2 = cursor.getDouble(14);
				if (preco2 > 0 && tabelas.containsKey(2))
				{
					tvPreco2.setText("R$ " + formataValor(preco2));
					if (Parametros.Produto_CalcularMargem)
						tvReferencia2.setText(calculaMargem("" + preco2, "" + referencia2));
					else
						tvReferencia2.setText("R$ " + formataValor(referencia2));
				}
				else
					findViewById(R.id.rlValores2_produto).setVisibility(View.INVISIBLE);
				double preco3 = cursor.getDouble(15);
				double referencia3 = cursor.getDouble(16);
				if (preco3 > 0 && tabelas.containsKey(3))
				{
					tvPreco3.setText("R$ " + formataValor(preco3));
					if (Parametros.Produto_CalcularMargem)
						tvReferencia3.setText(calculaMargem("" + preco3, "" + referencia3));
					else
						tvReferencia3.setText("R$ " + formataValor(referencia3));
				}
				else
					findViewById(R.id.rlValores3_produto).setVisibility(View.INVISIBLE);
				double preco4 = cursor.getDouble(17);
				double referencia4 = cursor.getDouble(18);
				if (preco4 > 0 && tabelas.containsKey(4))
				{
					tvPreco4.setText("R$ " + formataValor(preco4));
					if (Parametros.Produto_CalcularMargem)
						tvReferencia4.setText(calculaMargem("" + preco4, "" + referencia4));
					else
						tvReferencia4.setText("R$ " + formataValor(referencia4));
				}
				else
					findViewById(R.id.rlValores4_produto).setVisibility(View.INVISIBLE);
				double preco5 = cursor.getDouble(19);
				double referencia5 = cursor.getDouble(20);
				if (preco5 > 0 && tabelas.containsKey(5))
				{
					tvPreco5.setText("R$ " + formataValor(preco5));
					if (Parametros.Produto_CalcularMargem)
						tvReferencia5.setText(calculaMargem("" + preco5, "" + referencia5));
					else
						tvReferencia5.setText("R$ " + formataValor(referencia5));
				}
				else
					findViewById(R.id.rlValores5_produto).setVisibility(View.INVISIBLE);
				double preco6 = cursor.getDouble(21);
				double referencia6 = cursor.getDouble(22);
				if (preco6 > 0 && tabelas.containsKey(6))
				{
					tvPreco6.setText("R$ " + formataValor(preco6));
					if (Parametros.Produto_CalcularMargem)
						tvReferencia6.setText(calculaMargem("" + preco6, "" + referencia6));
					else
						tvReferencia6.setText("R$ " + formataValor(referencia6));
				}
				else
					findViewById(R.id.rlValores6_produto).setVisibility(View.INVISIBLE);
			}
			// Closed only when non-null; the second query reuses the same variable.
			cursor.close();
		}
		// EAN values are columns 4 and 5 of this query; a null, empty or whitespace-only code
		// hides its label.
		cursor = RepositorioProduto.instance().retornarProdutoSimples(codigoProduto);
		if (cursor.moveToFirst())
		{
			String ean13 = cursor.getString(4);
			if (ean13 != null && ean13.trim().length() > 0)
			{
				tvEAN13.setVisibility(View.VISIBLE);
				tvEAN13.setText("EAN13: " + ean13);
			}
			else
				tvEAN13.setVisibility(View.INVISIBLE);
			String ean14 = cursor.getString(5);
			if (ean14 != null && ean14.trim().length() > 0)
			{
				tvEAN14.setVisibility(View.VISIBLE);
				tvEAN14.setText("EAN14: " + ean14);
			}
			else
				tvEAN14.setVisibility(View.INVISIBLE);
		}
		cursor.close();
	}

	/**
	 * The double goes through its string form into BigDecimal and is truncated, not rounded,
	 * before Formatador: with 2 places, 12.349 becomes 12.34.
	 */
	private static String formataValor(Double valor)
	{
		return Formatador.formataValor(new BigDecimal("" + valor).setScale(Util.casasDecimaisOperacao(),
				BigDecimal.ROUND_DOWN).toString());
	}

	/**
	 * Margin is 100 × (1 − referencia / preco), the ratio kept at twice the decimal places and the
	 * result truncated. With 2 places, preco 10 and referencia 7.5: ratio 0.7500, 1.00 − 0.7500 =
	 * 0.2500, times 100.00 gives 25.00, returned as "25.00 %". Callers pass only positive prices.
	 */
	private static String calculaMargem(String preco, String referencia)
	{
		BigDecimal precoBD = bigDecimal(preco);
		BigDecimal referenciaBD = bigDecimal(referencia);
		return ((bigDecimal("100").multiply(bigDecimal("1").subtract(
				(referenciaBD.divide(precoBD, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN)))))
				.setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN)).toString()
				+ " %";
	}

	/**
	 * Truncates each input to casasDecimaisOperacao places before any arithmetic, so extra digits
	 * are dropped rather than rounded.
	 */
	private static BigDecimal bigDecimal(String valor)
	{
		return new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
	}
}
