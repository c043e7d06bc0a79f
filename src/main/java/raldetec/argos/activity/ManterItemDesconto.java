/*
 * Builds and drives the discount dialog for an item edited in ManterItem. ajustarDialog copies the
 * item's discount, quantity and price into static fields, wires the preset, step, plus/minus and
 * volume controls, and every change of desconto goes through calcularValores to refresh the four
 * totals. All state is static and shared, so each call to ajustarDialog rebinds the views and
 * overwrites the previous values. Aplicar hands the discount back through activity.aplicarDesconto
 * and records the repeat percentage in Pedido; Cancelar only dismisses.
 */
package raldetec.argos.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

import mob10.android.framework.util.DeviceUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.util.Descontos;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class ManterItemDesconto 
{
	/**
	 * Bound by ajustarDialog; calcularValores and the step handlers write to these, so they must
	 * not run before the dialog is set up.
	 */
	private static CheckBox cbAplicarDesconto = null;
	
	private static TextView tvDescontoPercentual = null;
	private static TextView tvTotalItem = null;
	private static TextView tvDescontoValor = null;
	private static TextView tvValorComDesconto = null;

	private static Button bEscalaDesconto = null;
	private static Button bMaisDesconto = null;
	private static Button bMenosDesconto = null;
	private static Button bAplicar = null;
	private static Button bCancelar = null;
	
	/**
	 * Working values for the dialog: desconto is a percentage and escalaDesconto the amount added
	 * or removed per plus/minus press.
	 */
	private static BigDecimal quantidade = BigDecimal.ZERO.abs();
	private static BigDecimal precoOriginal = bigDecimal("0");
	private static BigDecimal desconto = bigDecimal("0");
	private static BigDecimal escalaDesconto = bigDecimal("0");
	/**
	 * 90% of the screen width split across the preset buttons, e.g. 720 px and 3 presets give 216.
	 * The plus, minus and step buttons share it, and Aplicar and Cancelar get double. It keeps its
	 * earlier value (0 at first) when no presets are configured.
	 */
	private static int larguraBotaoDescontoFixo = 0;
	
	public static void ajustarDialog(final Dialog dialog, final ManterItem activity)
	{
		dialog.setTitle("Desconto");
		dialog.setContentView(R.layout.desconto);
		dialog.setCancelable(false);

		cbAplicarDesconto = (CheckBox)dialog.findViewById(R.id.cbAplicarDesconto_desconto);
		
		tvDescontoPercentual = (TextView)dialog.findViewById(R.id.tvDescontoPercentual_desconto);
		tvTotalItem = (TextView)dialog.findViewById(R.id.tvTotalItem_desconto);
		tvDescontoValor = (TextView)dialog.findViewById(R.id.tvDescontoValor_desconto);
		tvValorComDesconto = (TextView)dialog.findViewById(R.id.tvValorComDesconto_desconto);
		
		bEscalaDesconto = (Button)dialog.findViewById(R.id.bEscalaDesconto_desconto);
		bMaisDesconto = (Button)dialog.findViewById(R.id.bMaisDesconto_desconto);
		bMenosDesconto = (Button)dialog.findViewById(R.id.bMenosDesconto_desconto);
		bAplicar = (Button)dialog.findViewById(R.id.bAplicar_desconto);
		bCancelar = (Button)dialog.findViewById(R.id.bCancelar_desconto);

		// Copied before calcularValores, which reads them; the price is made non-negative.
		desconto = activity.getDesconto();
		quantidade = activity.getQuantidade();
		precoOriginal = activity.getPrecoOriginal().abs();

		calcularValores();

		// The initial step is the number printed on the step button in the layout, so that text
		// must parse as a decimal.
		escalaDesconto = bigDecimal(bEscalaDesconto.getText().toString());

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        
		// Each ";"-separated entry becomes a preset button, e.g. "5;10;15" gives three.
		if (Parametros.Pedido_BotoesDesconto != null)
		{
			LinearLayout llBotoes = (LinearLayout)dialog.findViewById(R.id.llBotoesDesconto_desconto);
				
			String[] botoes = Parametros.Pedido_BotoesDesconto.split(";");
			
			if (botoes != null && botoes.length > 0)
				larguraBotaoDescontoFixo = (int)(0.9 * DeviceUtil.getScreenWidth(activity)) / botoes.length; 
			
			for (final String botao : botoes)
			{
				Button btn = new Button(activity);
				
				btn.setText(botao);
				btn.setTextColor(Color.BLACK);
				btn.setBackgroundResource(R.drawable.btn_default);
				btn.setWidth(larguraBotaoDescontoFixo);
				
				// An empty entry, as from ";;", still adds a button, but one with no click
				// handler.
				if (botao != null && botao.length() > 0)
					btn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							BigDecimal novoDesconto = bigDecimal(botao);

							// In unified mode a preset below the largest discount for this
							// quantity is raised to it, and one above the vendor maximum with
							// extra is lowered to it; e.g. with 3 and 10, a preset of 15 becomes
							// 10 and one of 2 becomes 3. Otherwise only the company maximum caps
							// it.
							if (Parametros.Pedido_UnificarDesconto == true)
							{	
								if ((novoDesconto.compareTo(Descontos.maiorDesconto(quantidade)) < 0))
									novoDesconto = Descontos.maiorDesconto(quantidade).abs();
								else
									if (novoDesconto.compareTo(Descontos.getDescontoMaximoVendedorComAdicional()) > 0)
										novoDesconto = Descontos.getDescontoMaximoVendedorComAdicional().abs();								
							}
							else
								if (novoDesconto.compareTo(Descontos.getDescontoMaximoEmpresa()) > 0)
									novoDesconto = Descontos.getDescontoMaximoEmpresa().abs();
							
							desconto = novoDesconto;

							calcularValores();						
						}
					});
				
				llBotoes.addView(btn);
			}
		}

		// Pre-checks the box when a non-zero repeat percentage is already stored.
		if (Pedido.percentualDescontoRepetir != null && Pedido.percentualDescontoRepetir.compareTo(BigDecimal.ZERO) != 0)
			cbAplicarDesconto.setChecked(true);
		else
			cbAplicarDesconto.setChecked(false);
		
		bMaisDesconto.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				aumentaDesconto();
			}
		});
		
		bMenosDesconto.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				diminuiDesconto();
			}
		});
		
		bEscalaDesconto.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Cycles the step 0.01 → 0.10 → 1.00 → 0.01; compareTo ignores scale, so 0.1
				// matches 0.10. Any other value stays unchanged.
				if (escalaDesconto.compareTo(bigDecimal("0.01")) == 0)
					escalaDesconto = escalaDesconto.movePointRight(1);
				else
					if (escalaDesconto.compareTo(bigDecimal("0.10")) == 0)
						escalaDesconto = escalaDesconto.movePointRight(1);
					else
						if (escalaDesconto.compareTo(bigDecimal("1.00")) == 0)
							escalaDesconto = escalaDesconto.movePointLeft(2);

				((TextView)v).setText(Formatador.formataValor(escalaDesconto.toString()));
			}
		});
		
		bAplicar.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Applied before the repeat value is stored; an unchecked box stores zero, which
				// the check above reads as "no repeat" next time.
				activity.aplicarDesconto(desconto);
				
				if (cbAplicarDesconto.isChecked())
					Pedido.percentualDescontoRepetir = desconto;
				else
					Pedido.percentualDescontoRepetir = BigDecimal.ZERO;

				dialog.dismiss();
			}
		});
		
		bCancelar.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Leaves the item untouched; the static values changed here are replaced on the
				// next ajustarDialog call.
				dialog.dismiss();
			}
		});
		
		bMaisDesconto.setWidth(larguraBotaoDescontoFixo);
		bMenosDesconto.setWidth(larguraBotaoDescontoFixo);
		bEscalaDesconto.setWidth(larguraBotaoDescontoFixo);
		bAplicar.setWidth(larguraBotaoDescontoFixo*2);
		bCancelar.setWidth(larguraBotaoDescontoFixo*2);
		
		  // Only ACTION_DOWN events move the discount; the matching release events are consumed
		  // with no effect.
		  dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
	        {
	              @Override
	              public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
	              {
	                   //Os botões de volume ajustam o desconto.
	                   if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
	                   {
	                       //Retornar true bloqueia a ação padrão do botão.
	                       if (event.getAction() == KeyEvent.ACTION_DOWN) 
	                    	   diminuiDesconto();
	                       
	                       return true;
	                   }
	                   else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
	                   {
	                       if (event.getAction() == KeyEvent.ACTION_DOWN) 
	                    	   aumentaDesconto();
	                           
	                       return true;
	                   }
	              
	                   return false;
	              }
	        });
	}
	
	/**
	 * Adds one step and clamps as the preset buttons do; a result of zero or less skips the
	 * clamps. E.g. unified mode, 9.50 + 1.00 with a vendor maximum of 10.00 gives 10.00.
	 */
	private static void aumentaDesconto()
	{
		BigDecimal novoDesconto = desconto.add(escalaDesconto);

		if (novoDesconto.compareTo(BigDecimal.ZERO) > 0)
		{
			if (Parametros.Pedido_UnificarDesconto == true)
			{	
				if ((novoDesconto.compareTo(Descontos.maiorDesconto(quantidade)) < 0))
					novoDesconto = Descontos.maiorDesconto(quantidade).abs();
				else
					if (novoDesconto.compareTo(Descontos.getDescontoMaximoVendedorComAdicional()) > 0)
						novoDesconto = Descontos.getDescontoMaximoVendedorComAdicional().abs();								
			}
			else
				if (novoDesconto.compareTo(Descontos.getDescontoMaximoEmpresa()) > 0)
					novoDesconto = Descontos.getDescontoMaximoEmpresa().abs();
		}

		desconto = novoDesconto;

		calcularValores();
	}
	
	/**
	 * Subtracts one step. A positive result below the largest discount for this quantity is
	 * replaced by the automatic discount, e.g. 3.50 − 1.00 with a largest discount of 3.00. Zero
	 * or negative results are kept.
	 */
	private static void diminuiDesconto()
	{
		BigDecimal novoDesconto = desconto.subtract(escalaDesconto);

		if ((novoDesconto.compareTo(BigDecimal.ZERO) > 0) && (novoDesconto.compareTo(Descontos.maiorDesconto(quantidade)) < 0))
			novoDesconto = Descontos.getDescontoAutomatico().abs();

		desconto = novoDesconto;

		calcularValores();
	} 
	
	/**
	 * In unified mode the unit price is discounted first, then totalled; otherwise the full price
	 * goes to calcularTotal with the discount. The gross total is price × quantity, truncated, and
	 * the discount shown is gross minus net, e.g. 10.00 × 3 = 30.00 against a net of 27.00 shows
	 * 3.00.
	 */
	private static void calcularValores()
	{
		BigDecimal precoComDesconto = bigDecimal("0");
		BigDecimal total = bigDecimal("0");
		
		if (Parametros.Pedido_UnificarDesconto == true)
		{
			precoComDesconto = Util.calcularPreco(precoOriginal, desconto);
			total = Util.calcularTotal(precoComDesconto, quantidade, desconto);
		}
		else
		{
			precoComDesconto = precoOriginal;
			total = Util.calcularTotal(precoComDesconto, quantidade, desconto);	
		}
		
		tvDescontoPercentual.setText(Formatador.formataValor(desconto.toString())+"%");
		tvTotalItem.setText(Formatador.formataValor(precoOriginal.multiply(quantidade).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).toString()));
		tvDescontoValor.setText(Formatador.formataValor((precoOriginal.multiply(quantidade).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN)).subtract(total).toString()));
		tvValorComDesconto.setText(Formatador.formataValor(total.toString()));
	}
	
	/**
	 * Truncates to the operating scale; the static field initializers above also call this when
	 * the class loads.
	 */
	private static BigDecimal bigDecimal(String valor)
	{
		return (new BigDecimal(valor)).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN); 
	}
}
