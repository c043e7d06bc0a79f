/*
 * Product lookup screen that either feeds the current order draft or opens a product's detail
 * screen. onCreate reads the launch parameters and picks one of four pager adapters from two
 * checks: whether the order screen opened it, and whether campaigns are shown. It then fills the
 * state spinner and primes static hashes in ProdutoSimpleAdapter, which onDestroy clears.
 * Fragments call abrirProximaTela with the chosen product. In order mode that call checks stock,
 * the item cap and campaign links before handing parameters to ManterItem; otherwise it opens
 * ProdutoActivity. The options menu opens either the state selector or a toast with the draft's
 * partial total and its negotiation or margin percent.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mob10.android.framework.adapter.SpinnerSimplesAdapter;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.activity.ui.main.ConsultaProdutoCampanhaAdapter;
import raldetec.argos.activity.ui.main.ConsultaProdutoHistoricoAdapter;
import raldetec.argos.activity.ui.main.ConsultaProdutoNenhumAdapter;
import raldetec.argos.activity.ui.main.ConsultaProdutoTodosAdapter;
import raldetec.argos.adapter.ProdutoSimpleAdapter;
import raldetec.argos.bd.RepositorioCampanha;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioPrazo;
import raldetec.argos.bd.RepositorioProduto;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.bd.RepositorioRascunhoPedidoItens;
import raldetec.argos.bd.RepositorioVendedor;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class ConsultaProdutoActivity extends ArgosActionBarActivity 
{
	private static final int MENU_ESTADO = 0;
	private static final int MENU_FLEX = 1;

	private static final int DIALOG_PRODUTO_DUPLICADO = 3;
	private static final int DIALOG_MAXIMOITENS = 4;
	private static final int DIALOG_PRODUTO_ESTOQUE_ZERADO = 5;
	
	/**
	 * Read directly by ConsultaProdutoFragmentCampanha in its onCreateView, so it must be set
	 * before the fragments build their views.
	 */
	public String campanha = null;
	public boolean chamadoPelaTelaPedido = false;
	/**
	 * State used for stock lookups in abrirProximaTela and passed on to the next screens; the
	 * spinner listener can replace it after creation.
	 */
	public String ufProdutos = "";
	private String codigoCliente = "";
    private String numeroPedido = "";
	/**
	 * Price table sent to ManterItem as TABELA_DEFAULT; kept within 1 to 6 by onCreate.
	 */
	public int idTabela;
	public String descontoComercial = null;    // Preenchido quando Parametros.Pedido_ApresentarDescontoComercialPorItem = true

    /**
     * Built through bigDecimal, so these constants share the operation scale used in the flex and
     * margin arithmetic.
     */
    private final BigDecimal cem = bigDecimal("100");
    private final BigDecimal um = bigDecimal("1");
    private final BigDecimal zero = bigDecimal("0");

	private Spinner sFiltroEstado;
	
   /**
    * 
    * Parâmetros e Valores de Retorno: 
    *    ALTERACAO_ITEM -> Boolean indicando se está em modo de alteração de item ou não
    *    UF_PRODUTOS -> UF usada na consulta dos produtos
    * 	 UTILIZAR_PRECOS -> Boolean indicando se o cálculo de preços deve ser feito ou não
    * 	 CODIGO_CLIENTE -> Código do cliente, repassado ao ManterItem
    * 	 POSICAO_ITEM -> Posição do item no array
    * 	 CODIGO_PRODUTO -> Código do produto que está sendo manipulado
	 *   CODIGO_APRESENTACAO -> Código da apresentação do produto que está sendo manipulado
	 *   MULTIPLO_OBRIGATORIO -> Informa se a multiplicidade de embalagem é fixa
    * 	 QUANTIDADE -> Quantidade de produtos solicitada
    * 	 UNIDADE -> Código da Unidade
	 *   PRECO -> Preço do produto
	 *   PRECO_REFERENCIA -> Preço de referência
    * 	 ESTOQUE -> Estoque de produto na UF selecionada
    *   ID_TABELA -> Indica qual a tabela de preços que está sendo usada
    */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta_produto);

		chamadoPelaTelaPedido = getParametroInt("CHAMADO_PELA_TELA_PEDIDO") == 1;
		campanha = getParametroString("CODIGO_CAMPANHA");
		codigoCliente = getParametroString("CODIGO_CLIENTE");
		idTabela = getParametroInt("ID_TABELA");
		
		// Any value outside 1..6, such as 0 or 7, falls back to table 1.
		if (idTabela < 1 || idTabela > 6)
			idTabela = 1;

		ufProdutos = getParametroString("UF_PRODUTOS");
		// A missing or empty parameter falls back to the seller's default state.
		if (ufProdutos == null || ufProdutos.length() == 0)
			ufProdutos = RepositorioVendedor.instance().retornarUfPadrao();

		boolean exibeCampanha = RepositorioCampanha.instance().exibeCampanha();
		// This first adapter is always replaced by one of the branches below.
		FragmentPagerAdapter pagerAdapter = new ConsultaProdutoTodosAdapter(this, getSupportFragmentManager());
		if (chamadoPelaTelaPedido)
			pagerAdapter = exibeCampanha ? new ConsultaProdutoTodosAdapter(this, getSupportFragmentManager()) : new ConsultaProdutoHistoricoAdapter(this, getSupportFragmentManager());
		else
			pagerAdapter = exibeCampanha ? new ConsultaProdutoCampanhaAdapter(this, getSupportFragmentManager()) : new ConsultaProdutoNenhumAdapter(this, getSupportFragmentManager());

		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager_consultaproduto);
		viewPager.setAdapter(pagerAdapter);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs_consultaproduto);
		tabLayout.setupWithViewPager(viewPager);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Consultar Produto");
		
		sFiltroEstado = (Spinner) findViewById(R.id.sFiltroEstado_consultaproduto);
		
        ArrayList<HashMap<String, Object>> listaUfs;
        HashMap<String, Object> item;

        listaUfs = new ArrayList<>();

        // Only column 1, the state code, is read from each row; a null cursor leaves the spinner
        // empty.
        Cursor c = RepositorioCliente.instance().listarEstadosExistentes();
		if (c != null)
		{
	        while (c.moveToNext()) 
	        {
	        	item = new HashMap<>();
	        	item.put(RepositorioCliente.COL_UF, c.getString(1));
	        	
	        	listaUfs.add(item);
	        }
	        c.close();
		}

	    // Each row's COL_UF value is bound to the row's single text view.
	    SpinnerSimplesAdapter adapter = new SpinnerSimplesAdapter(this, listaUfs, R.layout.linha_filtro,
	            new String[] {RepositorioCliente.COL_UF}, 
	            new int[] {R.id.tvFiltro_linhafiltro});

	    sFiltroEstado.setAdapter(adapter); 
	    sFiltroEstado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        { 
        	// Ignora a seleção feita na inicialização do Spinner
        	private boolean inicializacao = true;
        	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The first callback comes from the spinner's own initial selection and is
				// skipped, so the state taken from the parameter is not overwritten.
				if (inicializacao)
					inicializacao = false;
				else
				{
					// The state is read from the selected row's text and stored only when it
					// differs from the current one.
					if (!ufProdutos.equals(((TextView) sFiltroEstado.getSelectedView()).getText().toString()))
					{
						ufProdutos = ((TextView) sFiltroEstado.getSelectedView()).getText().toString();
					}						
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{ 
				
			}
        });     
		
		// These hashes are static and outlive the activity unless onDestroy clears them.
		ProdutoSimpleAdapter.setUF(ufProdutos);
		ProdutoSimpleAdapter.inicializaHashProdutosComMultiplosRegistros();

		if (chamadoPelaTelaPedido)
        {
			// The sold-products hash is only needed when products are being added to an order.
			ProdutoSimpleAdapter.inicializaHashProdutosVendidos();

            numeroPedido = RepositorioRascunhoPedido.instance().retornarNumeroPedido();
            // When this flag is off, or outside order mode, descontoComercial stays null.
            if (Parametros.Pedido_ApresentarDescontoComercialPorItem)
            {
            	String codigoPrazo = RepositorioRascunhoPedido.instance().retornarPrazoRascunho();
                descontoComercial = RepositorioPrazo.instance().consultarDescontoComercialCliente(codigoCliente, codigoPrazo);
            }
        }
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Records which screen is in front for code that reads Constantes.activityAberta.
		Constantes.activityAberta = this.getClass();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Clears the static hashes set up in onCreate.
		ProdutoSimpleAdapter.destroiHashs();
		// Drops the fragment's static reference to its selected list so it does not hold on to
		// this screen's views.
		ConsultaProdutoFragmentFornecedor.lvSelecionada = null;
	}
	
	/**
	 * Called with the product picked in a fragment. In order mode the checks run in this order:
	 * stock block, item cap, promotor mode, then whether the product is already in the draft; any
	 * of them can stop before ManterItem opens.
	 */
	public void abrirProximaTela(String codigoProduto, String codigoApresentacao, String pcrQuantidade, String pcrPreco, String pcrPrecoReferencia, String irqCodigo, String indicadorQtdFixa) 
	{
		if (chamadoPelaTelaPedido)
		{
            boolean bloquearPedido = false;
	    	// Stock is looked up for the state currently selected, not necessarily the one passed
	    	// in at launch.
	    	double estoqueDoProduto = RepositorioProduto.instance().saldoEstoqueProduto(codigoProduto, codigoApresentacao, ufProdutos);
	    	// With blocking on, a balance of 0 or -2 shows the empty-stock dialog and nothing
	    	// opens.
	    	if (Parametros.Pedido_BloquearVendaEstoqueZerado && estoqueDoProduto <= 0)
	    	{
	    		bloquearPedido = true;
	    		
	    		showDialog(DIALOG_PRODUTO_ESTOQUE_ZERADO);       	
	    	}

	    	if (!bloquearPedido)
	    	{
				int itens = 0;
				Cursor c = RepositorioRascunhoPedidoItens.instance().listarItensRascunhoPedido();

				// An empty or null cursor leaves the count at 0.
				if ((c != null) && (c.moveToFirst()))
				{
					itens = c.getCount();
				}
				if (c != null)
					c.close();

				// A cap of 0 means no limit; with a cap of 30, a draft that already has 30 items
				// shows the cap dialog instead.
				if (!((Parametros.Pedido_MaximoItens != 0) && (itens >= Parametros.Pedido_MaximoItens)))
				{
					if (Parametros.Pedido_ModoPromotor)
					{
						// No modo promotor a tela de item não é aberta
					}
					else
					{
		            	// A negative value means the product is not in the draft yet.
		            	int posicao = RepositorioRascunhoPedidoItens.instance().retornaIdProdutoNoRascunho(codigoProduto);
						boolean produtoVinculadoACampanha = false;
		                if (posicao >= 0)
		                {
		                	// A campaign-linked item is not opened for editing here; only the
		                	// toast appears.
		                	produtoVinculadoACampanha = RepositorioRascunhoPedidoItens.instance().produtoPertenceCampanha(posicao);		                	
		                	if (produtoVinculadoACampanha)
		                	{
		                		Toast.makeText(this, "O produto selecionado está vinculado a uma campanha", Toast.LENGTH_SHORT).show();
		                	}
		                }
		                if (!produtoVinculadoACampanha)
		                {
		        			// An item already in the draft opens ManterItem in edit mode at its
		        			// position, with price calculation turned off.
		        			if (posicao >= 0)
		                    {
		        				Toast.makeText(getApplicationContext(), "Produto já cadastrado no pedido", Toast.LENGTH_SHORT).show();
				        		setParametroBoolean("ALTERACAO_ITEM", true);
					        	setParametroString("UF_PRODUTOS", ufProdutos);
			            		setParametroBoolean("UTILIZAR_PRECOS", false);
			            		setParametroString("CODIGO_CLIENTE", codigoCliente);
				        		setParametroInt("POSICAO_ITEM", posicao);
				 		        comecarNovaActivity(ManterItem.class, false);
		                    }
		                    else
		                    {
		                    	//abrir ManterItem
		                    	setParametroBoolean("ALTERACAO_ITEM", false);
				        		// A new item gets every value ManterItem needs to build it,
				        		// including the prices and unit that came from the selected row.
				        		setParametroString("UF_PRODUTOS", ufProdutos);
			            		setParametroBoolean("UTILIZAR_PRECOS", true);
			            		setParametroString("CODIGO_CLIENTE", codigoCliente);
					        	setParametroInt("POSICAO_ITEM", 0);
					        	setParametroString("CODIGO_PRODUTO", codigoProduto);
			            		setParametroString("CODIGO_APRESENTACAO", codigoApresentacao);
			            		setParametroString("MULTIPLO_OBRIGATORIO", indicadorQtdFixa);
					        	setParametroString("QUANTIDADE", pcrQuantidade);
					        	setParametroString("UNIDADE", irqCodigo);
					        	setParametroString("PRECO", pcrPreco);
					        	// The double is concatenated as text, so a stock of 12 arrives as
					        	// "12.0".
					        	setParametroString("ESTOQUE", estoqueDoProduto + "");
					        	setParametroString("PRECO_REFERENCIA", pcrPrecoReferencia);
						        setParametroBoolean("ATUALIZAR_PRECOS", true);
					        	setParametroInt("TABELA_DEFAULT", idTabela);
	
				        		comecarNovaActivity(ManterItem.class, false);
		                    }
		                }
					}
				}
				else
				{
				   showDialog(DIALOG_MAXIMOITENS);
				}
	    	}
		}
		else
		{
    		// Outside order mode only the state and product identifiers are passed to the detail
    		// screen.
    		setParametroString("UF_PRODUTOS", ufProdutos);
			setParametroString("CODIGO_PRODUTO", codigoProduto);
			setParametroString("CODIGO_APRESENTACAO", codigoApresentacao);
			setParametroString("MULTIPLO_OBRIGATORIO", indicadorQtdFixa);
			comecarNovaActivity(ProdutoActivity.class, false);			
		}
	}
	
    /**
     * Builds the dialogs requested through showDialog; the Activity keeps each created dialog and
     * reuses it on later calls with the same id.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        AlertDialog.Builder builder;
        AlertDialog alertDialog;
        
        switch (id) 
        {
	        case DIALOG_PRODUTO_DUPLICADO:
	            builder = new AlertDialog.Builder(this);
	            builder.setMessage("Este produto já está no pedido atual")
	                   .setCancelable(true)
	                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
                       {
	                       public void onClick(DialogInterface dialog, int id) 
	                       {
	                    	   dialog.dismiss();
	                       }
	                   });
	            alertDialog = builder.create();
	            return alertDialog;            
            // Not cancelable, so only OK closes it. Because the dialog is reused, the cap in the
            // message is the value at first creation.
            case DIALOG_MAXIMOITENS:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("A quantidade máxima de Itens permitida por Pedido é: " + Parametros.Pedido_MaximoItens + ".")
                       .setCancelable(false)
                       .setPositiveButton("OK", new DialogInterface.OnClickListener() 
                       {
                           public void onClick(DialogInterface dialog, int id) 
                           {
                                dialog.cancel();
                           }
                       });
                alertDialog = builder.create();
                return alertDialog;
	        case DIALOG_PRODUTO_ESTOQUE_ZERADO:
	            builder = new AlertDialog.Builder(this);
	            builder.setMessage("Este produto não possui estoque")
	                   .setCancelable(true)
	                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
                       {
	                       public void onClick(DialogInterface dialog, int id) 
	                       {
	                    	   dialog.dismiss();
	                       }
	                   });
	            alertDialog = builder.create();
	            return alertDialog;            
            default:
                return null;
        }
    }	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The order screen gets the negotiation or margin toast; the plain lookup gets the state
		// selector instead.
		if (chamadoPelaTelaPedido)
		{
			if (Parametros.Produto_CalcularMargem)
				menu.add(Menu.NONE, MENU_FLEX, Menu.NONE, "Calcular Margem").setIcon(R.drawable.calcular_flex);
			else
				menu.add(Menu.NONE, MENU_FLEX, Menu.NONE, "Calcular Negociação").setIcon(R.drawable.calcular_flex);
		}
		else
		{
			menu.add(Menu.NONE, MENU_ESTADO, Menu.NONE, "Selecionar Tabela").setIcon(R.drawable.escolher_estado);
		}
		return true;
	}

	@Override
	public void onBackPressed() 
	{
		// Each visible fragment can take the back press first; the activity handles it only when
		// the fragment does not implement IOnBackPressed or returns false.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) 
        {
            if (fragment.getUserVisibleHint()) 
            {
                if (!(fragment instanceof IOnBackPressed) || !((IOnBackPressed) fragment).onBackPressed())
           			super.onBackPressed();
            }
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
			case MENU_ESTADO:
				// Opens the state spinner's drop-down as if it had been tapped.
				sFiltroEstado.performClick();
				return true;
			case MENU_FLEX:				
				if (Parametros.Produto_CalcularMargem)
					apresentarToastMargem();		
				else
					apresentarToastFlex();
				return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	private void apresentarToastFlex()
	{
        // Does nothing unless an order number of at least 8 characters was loaded in onCreate.
        if (numeroPedido != null && numeroPedido.length() >= 8)
        {
			// A null total from the repository counts as 0.
			String totalItensStr = RepositorioRascunhoPedidoItens.instance().consultarValorPedidoRascunho(numeroPedido, 0);
			if (totalItensStr == null)
				totalItensStr = "0";
			
			BigDecimal totalItens = bigDecimal(totalItensStr);  
			
			String totalDescontosStr = RepositorioRascunhoPedidoItens.instance().consultarFlexPedidoRascunho(numeroPedido, 0);
			if (totalDescontosStr == null)
				totalDescontosStr = "0";
			
			BigDecimal flexValor = bigDecimal(totalDescontosStr);
			BigDecimal flexPorc;

			// The percentage is the flex over the total without the flex, times 100, truncated.
			// For a total of 1000 and a flex of 100 at two decimals, 100 * 100 = 10000 and 10000 /
			// 900 = 11.11.
			if (totalItens.compareTo(zero) != 0)
			{
				BigDecimal flexAux1 = flexValor.multiply(cem).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
				BigDecimal flexAux2 = totalItens.add(flexValor.negate());
				flexPorc = flexAux1.divide(flexAux2, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);				
			}
			else 
			{
				// With a zero total, both the flex and the percentage are shown as zero.
				flexValor = zero;
				flexPorc = zero;
			}

			String texto = "Parcial: R$ " + Formatador.formataValor(totalItens.toString());
			texto += "\nNegociação (" + Formatador.formataValor(flexPorc.toString()) + "%): R$ " + Formatador.formataValor(flexValor.toString()); 

            Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG).show();
        }		
	}	

	private void apresentarToastMargem()
	{
        // Same order-number guard as the negotiation toast.
        if (numeroPedido != null && numeroPedido.length() >= 8)
        {
			String totalItensStr = RepositorioRascunhoPedidoItens.instance().consultarValorPedidoRascunho(numeroPedido, 0);
			if (totalItensStr == null)
				totalItensStr = "0";
			
			BigDecimal totalItens = bigDecimal(totalItensStr);  
			
			String totalItensRefStr = RepositorioRascunhoPedidoItens.instance().consultarValorReferenciaPedidoRascunho(numeroPedido, 0);
			if (totalItensRefStr == null)
				totalItensRefStr = "0";
			
			BigDecimal totalItensRef = bigDecimal(totalItensRefStr);
			BigDecimal margem;

			if (totalItens.compareTo(zero) != 0)
			{
				// The margin is 100 * (1 - reference / total). The ratio is kept at twice the
				// operation decimals before the final truncation. For a total of 1000 and a
				// reference of 800, the ratio is 0.8 and the margin is 20.
				margem = cem.multiply(um.subtract(totalItensRef.divide(totalItens, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN))).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);				
			}
			else 
			{
				// A zero total shows a zero margin rather than dividing.
				margem = zero;
			}

			String texto = "Parcial: R$ " + Formatador.formataValor(totalItens.toString());
			texto += "\nMargem: " + Formatador.formataValor(margem.toString()) + "%";

            Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG).show();
        }		
	}
	
	/**
	 * Parses and truncates to the operation scale, so "1.239" at two decimals becomes 1.23. Text
	 * that is not a number throws NumberFormatException.
	 */
	private static BigDecimal bigDecimal(String valor)
	{
		return new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
	}

}
