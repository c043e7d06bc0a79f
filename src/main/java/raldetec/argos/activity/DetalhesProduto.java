/*
 * Shows a read-only detail screen for one product. onCreate reads the product code, presentation
 * code and state from the activity parameters and binds every view, then preencherInformacoes
 * fills them from two repository queries. The first query supplies the description, supplier,
 * stock, unit, weight, four discount figures and six price/reference pairs, all read by fixed
 * column index; the second supplies the EAN13 and EAN14 codes. Zero-valued entries are removed or
 * hidden instead of being shown as zero. Prices are truncated to Util.casasDecimaisOperacao()
 * places before formatting.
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

public class DetalhesProduto extends ArgosActivity
{
	/**
	 * Lookup keys for retornarProduto, read once in onCreate before preencherInformacoes runs.
	 */
	private String codigoApresentacao = null;
	private String codigoProduto = null;
	private String uf = null;
	
	private TextView tvDescricao = null;
	private TextView tvFornecedor = null;
	private TextView tvEstoque = null;
	private TextView tvUnidade = null;
	private TextView tvPeso = null;
	private TextView tvLabelPeso = null;
	private TextView tvMultiploObrigatorio = null;
	private TextView tvDescontoAutomatico = null;
	private TextView tvDescontoPorQtd = null;
	private TextView tvDescontoMaxVendedor = null;
	private TextView tvDescontoMaxEmpresa = null;
	private TextView tvPreco1 = null;
	private TextView tvReferencia1 = null;
	private TextView tvPreco2 = null;
	private TextView tvReferencia2 = null;
	private TextView tvPreco3 = null;
	private TextView tvReferencia3 = null;
	private TextView tvPreco4 = null;
	private TextView tvReferencia4 = null;
	private TextView tvPreco5 = null;
	private TextView tvReferencia5 = null;
	private TextView tvPreco6 = null;
	private TextView tvReferencia6 = null;
	private TextView tvEAN13 = null;
	private TextView tvEAN14 = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detalhesproduto);

		codigoApresentacao = getParametroString("CODIGO_APRESENTACAO");
		codigoProduto = getParametroString("CODIGO_PRODUTO");
		uf = getParametroString("UF_PRODUTOS");

		// A missing or non-numeric MULTIPLO_OBRIGATORIO leaves this at 0, because the parse
		// exception is swallowed; 0 means the note below is not written.
		int multiploObrigatorio = 0;
		
		try
		{
			multiploObrigatorio = Integer.valueOf(getParametroString("MULTIPLO_OBRIGATORIO"));
		}
		catch (Exception e)
		{
		}
		
		tvDescricao = (TextView)findViewById(R.id.tvProduto_detalhesproduto);
		tvFornecedor = (TextView)findViewById(R.id.tvFornecedor_detalhesproduto);
		tvEstoque = (TextView)findViewById(R.id.tvEstoque_detalhesproduto);
		tvPeso = (TextView)findViewById(R.id.tvPeso_detalhesproduto);
		tvLabelPeso = (TextView)findViewById(R.id.tvLabelPeso_detalhesproduto);
		tvUnidade = (TextView)findViewById(R.id.tvUnidade_detalhesproduto);
		tvMultiploObrigatorio = (TextView)findViewById(R.id.tvQtdMultipla_detalhesproduto);
		tvDescontoAutomatico = (TextView)findViewById(R.id.tvDescontoAutomatico_detalhesproduto);
		tvDescontoPorQtd = (TextView)findViewById(R.id.tvDescontoPorQtd_detalhesproduto);
		tvDescontoMaxVendedor = (TextView)findViewById(R.id.tvDescontoMaxVendedor_detalhesproduto);
		tvDescontoMaxEmpresa = (TextView)findViewById(R.id.tvDescontoMaxEmpresa_detalhesproduto);
		tvPreco1 = (TextView)findViewById(R.id.tvPreco1_detalhesproduto);
		tvReferencia1 = (TextView)findViewById(R.id.tvReferencia1_detalhesproduto);
		tvPreco2 = (TextView)findViewById(R.id.tvPreco2_detalhesproduto);
		tvReferencia2 = (TextView)findViewById(R.id.tvReferencia2_detalhesproduto);
		tvPreco3 = (TextView)findViewById(R.id.tvPreco3_detalhesproduto);
		tvReferencia3 = (TextView)findViewById(R.id.tvReferencia3_detalhesproduto);
		tvPreco4 = (TextView)findViewById(R.id.tvPreco4_detalhesproduto);
		tvReferencia4 = (TextView)findViewById(R.id.tvReferencia4_detalhesproduto);
		tvPreco5 = (TextView)findViewById(R.id.tvPreco5_detalhesproduto);
		tvReferencia5 = (TextView)findViewById(R.id.tvReferencia5_detalhesproduto);
		tvPreco6 = (TextView)findViewById(R.id.tvPreco6_detalhesproduto);
		tvReferencia6 = (TextView)findViewById(R.id.tvReferencia6_detalhesproduto);
		tvEAN13 = (TextView)findViewById(R.id.tvEAN13_detalhesproduto);
		tvEAN14 = (TextView)findViewById(R.id.tvEAN14_detalhesproduto);

		// Only a positive value writes the note, e.g. 12 shows "* Múltiplo obrigatório: 12";
		// otherwise the view keeps its layout text.
		if (multiploObrigatorio > 0)
			tvMultiploObrigatorio.setText("* Múltiplo obrigatório: " + multiploObrigatorio);
		
		// Must come after all findViewById calls, since preencherInformacoes writes straight into
		// these fields.
		preencherInformacoes();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Records this class as the open activity each time it comes to the front, including on
		// return from another screen.
		Constantes.activityAberta = this.getClass();
	}

	/**
	 * Reads the first cursor by index: 1–2 description parts, 3 supplier, 4 stock, 5 unit, 6–10
	 * discounts, 11–22 six price/reference pairs (price at 11, 13 … 21, its reference at the next
	 * index), 23 weight. The second cursor gives EAN13 at 4 and EAN14 at 5.
	 */
	private void preencherInformacoes()
	{
		Cursor c = RepositorioProduto.instance().retornarProduto(codigoProduto, codigoApresentacao, uf);

		// A null cursor or one with no row leaves every product field at its layout default; the
		// barcode lookup further down still runs.
		if (c != null)
		{
			if (c.moveToFirst())
			{
				tvDescricao.setText(c.getString(1) + " - " + c.getString(2));
				tvFornecedor.setText("(" + c.getString(3) + ")");
				tvEstoque.setText(c.getString(4));
				tvUnidade.setText(c.getString(5));
	
				// A weight of 0 or less hides both value and label with INVISIBLE, which keeps
				// their space in the layout.
				double peso = c.getDouble(23);
	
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
	
				// Each discount row whose value is not positive is removed from this table, so the
				// remaining rows close up.
				TableLayout tlDescontos = (TableLayout)findViewById(R.id.tlDescontos_detalhesproduto);
	
				double descontoAutomatico = c.getDouble(6);
	
				// The double is concatenated directly, so 5 prints as "5.0%" without going through
				// formataValor.
				if (descontoAutomatico > 0)
					tvDescontoAutomatico.setText(descontoAutomatico + "%");
				else
					tlDescontos.removeView(findViewById(R.id.trDescontoAutomatico_detalhesproduto));
	
				// Column 7 is the percentage and column 8 the quantity threshold; e.g. threshold
				// 10 and 3% show "#10.0 / 3.0%". The row is kept only when the threshold is
				// positive.
				double descontoPorQtd = c.getDouble(7);
				double descontoPorQtdQuantidade = c.getDouble(8);
	
				if (descontoPorQtdQuantidade > 0)
					tvDescontoPorQtd.setText("#" + descontoPorQtdQuantidade + " / " + descontoPorQtd + "%");
				else
					tlDescontos.removeView(findViewById(R.id.trDescontoPorQtd_detalhesproduto));
	
				double descontoMaxVendedor = c.getDouble(9);
	
				if (descontoMaxVendedor > 0)
					tvDescontoMaxVendedor.setText(descontoMaxVendedor + "%");
				else
					tlDescontos.removeView(findViewById(R.id.trDescontoMaxVendedor_detalhesproduto));
	
				double descontoMaxEmpresa = c.getDouble(10);
	
				if (descontoMaxEmpresa > 0)
					tvDescontoMaxEmpresa.setText(descontoMaxEmpresa + "%");
				else
					tlDescontos.removeView(findViewById(R.id.trDescontoMaxEmpresa_detalhesproduto));
	
				// Only when all four values are exactly zero is the whole table hidden; negative
				// values remove their rows but leave the table visible.
				if (descontoAutomatico == 0 && descontoPorQtdQuantidade == 0 && descontoMaxVendedor == 0 && descontoMaxEmpresa == 0)
					findViewById(R.id.tlDescontos_detalhesproduto).setVisibility(View.INVISIBLE);
	
				// In margin mode the reference header reads "Margem" and each price row shows
				// calculaMargem instead of a reference value.
				if (Parametros.Produto_CalcularMargem)
				{
					TextView tvLabelReferencia = (TextView)findViewById(R.id.tvLabelReferencia_detalhesproduto);
					tvLabelReferencia.setText("Margem");
				}
	
				// Keys 1 to 6 of this map decide which price tables may appear; a positive price
				// for a key missing from the map is still hidden.
				HashMap<Integer, String> tabelaPrecos = RepositorioTabelaPreco.instance().retornarHashTabelaPreco();
	
				double preco = c.getDouble(11);
				double referencia = c.getDouble(12);
	
				// Table 1 uses columns 11 and 12; the blocks below repeat this for tables 2 to 6,
				// each with the next column pair. A rejected block is made INVISIBLE, keeping its
				// space.
				if (preco > 0 && tabelaPrecos.containsKey(1))
				{
					tvPreco1.setText("R$ " + formataValor(preco));

					if (Parametros.Produto_CalcularMargem)
						tvReferencia1.setText(calculaMargem(preco + "", referencia + ""));
					else
						tvReferencia1.setText("R$ " + formataValor(referencia));
				}
				else
					findViewById(R.id.rlValores1_detalhesproduto).setVisibility(View.INVISIBLE);
	
				// Table 2: columns 13 and 14.
				preco = c.getDouble(13);
				referencia = c.getDouble(14);
	
				if (preco > 0 && tabelaPrecos.containsKey(2))
				{
					tvPreco2.setText("R$ " + formataValor(preco));

					if (Parametros.Produto_CalcularMargem)
						tvReferencia2.setText(calculaMargem(preco + "", referencia + ""));
					else
						tvReferencia2.setText("R$ " + formataValor(referencia));
				}
				else
					findViewById(R.id.rlValores2_detalhesproduto).setVisibility(View.INVISIBLE);
	
				preco = c.getDouble(15);
				referencia = c.getDouble(16);
	
				if (preco > 0 && tabelaPrecos.containsKey(3))
				{
					tvPreco3.setText("R$ " + formataValor(preco));

					if (Parametros.Produto_CalcularMargem)
						tvReferencia3.setText(calculaMargem(preco + "", referencia + ""));
					else
						tvReferencia3.setText("R$ " + formataValor(referencia));
				}
				else
					findViewById(R.id.rlValores3_detalhesproduto).setVisibility(View.INVISIBLE);
	
				preco = c.getDouble(17);
				referencia = c.getDouble(18);
	
				if (preco > 0 && tabelaPrecos.containsKey(4))
				{
					tvPreco4.setText("R$ " + formataValor(preco));

					if (Parametros.Produto_CalcularMargem)
						tvReferencia4.setText(calculaMargem(preco + "", referencia + ""));
					else
						tvReferencia4.setText("R$ " + formataValor(referencia));
				}
				else
					findViewById(R.id.rlValores4_detalhesproduto).setVisibility(View.INVISIBLE);
	
				preco = c.getDouble(19);
				referencia = c.getDouble(20);
	
				if (preco > 0 && tabelaPrecos.containsKey(5))
				{
					tvPreco5.setText("R$ " + formataValor(preco));

					if (Parametros.Produto_CalcularMargem)
						tvReferencia5.setText(calculaMargem(preco + "", referencia + ""));
					else
						tvReferencia5.setText("R$ " + formataValor(referencia));
				}
				else
					findViewById(R.id.rlValores5_detalhesproduto).setVisibility(View.INVISIBLE);
	
				// Table 6 reads columns 21 and 22, the last pair before the weight at 23.
				preco = c.getDouble(21);
				referencia = c.getDouble(22);
	
				if (preco > 0 && tabelaPrecos.containsKey(6))
				{
					tvPreco6.setText("R$ " + formataValor(preco));

					if (Parametros.Produto_CalcularMargem)
						tvReferencia6.setText(calculaMargem(preco + "", referencia + ""));
					else
						tvReferencia6.setText("R$ " + formataValor(referencia));
				}
				else
					findViewById(R.id.rlValores6_detalhesproduto).setVisibility(View.INVISIBLE);
			}
			
			// Closed only inside the null check, once the row has been read.
			c.close();
		}
		
		// Looks the product up by its code alone to get the barcode columns.
		c = RepositorioProduto.instance().retornarProdutoSimples(codigoProduto);
		
		if (c.moveToFirst())
		{
			String ean13 = c.getString(4);
			
			// Null, empty or whitespace-only codes hide the view instead of showing a bare "EAN13:
			// " label.
			if (ean13 != null && ean13.trim().length() > 0)
			{
				tvEAN13.setVisibility(View.VISIBLE);
				tvEAN13.setText("EAN13: " + ean13);
			}
			else
				tvEAN13.setVisibility(View.INVISIBLE);
			
			String ean14 = c.getString(5);
			
			if (ean14 != null && ean14.trim().length() > 0)
			{
				tvEAN14.setVisibility(View.VISIBLE);
				tvEAN14.setText("EAN14: " + ean14);
			}
			else
				tvEAN14.setVisibility(View.INVISIBLE);
		}
		
		c.close();
	}

	/**
	 * Truncates toward zero, never rounds: with 2 places 10.999 becomes 10.99. Building from the
	 * double's string form keeps the decimal digits as printed rather than the binary expansion of
	 * the double.
	 */
	private static String formataValor(Double valor)
	{
		BigDecimal bd = new BigDecimal("" + valor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
		return Formatador.formataValor(bd.toString());
	}
	
	/**
	 * Margin = 100 × (1 − referencia / preco), with the quotient kept at twice the operating
	 * places and the result truncated to the operating places. With 2 places, preco 10.00 and
	 * referencia 7.50: 0.7500, then 0.2500, then × 100 gives "25.00 %".
	 */
	private static String calculaMargem(String preco, String referencia)
	{
		BigDecimal _preco = bigDecimal(preco);
		BigDecimal _referencia = bigDecimal(referencia);
		
		return (bigDecimal("100").multiply(bigDecimal("1").subtract(_referencia.divide(_preco, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN)))).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).toString() + " %";
	}
	
	/**
	 * Parses and truncates to the operating scale, so "7.499" becomes 7.49 with 2 places; both
	 * margin operands pass through here before dividing.
	 */
	private static BigDecimal bigDecimal(String valor)
	{
		return (new BigDecimal(valor)).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN); 
	}
}
