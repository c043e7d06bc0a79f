/*
 * Binds product rows through SimpleAdapter, then adjusts each bound row by reading back the text
 * the base class wrote. It reformats up to seven price-table values into layout slots and shows or
 * hides the reference price or margin, the discount labels, the supplier line and the box icon. It
 * also sets backgrounds by category and by grouped products, and marks items already in the draft
 * order with a check. Two static key sets are shared by every instance: products with multiple
 * records for the current UF, and product/presentation pairs in the draft order. They are loaded
 * lazily, updated by static calls and cleared by destroiHashs; setUF should run before the first
 * multiple-records load because that query uses uf.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioProduto;
import raldetec.argos.bd.RepositorioRascunhoPedidoItens;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.FiltroProduto;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class ProdutoSimpleAdapter extends SimpleAdapter {
	
	private boolean apresentarFornecedor = false;
	private int tabelaSelecionada = 0;
	/**
	 * Keys are table numbers; a table's price slot is filled only when its number is a key,
	 * otherwise it is hidden and collapsed.
	 */
	private HashMap<Integer, String> hashTabelas = new HashMap<Integer, String>();
	/**
	 * Selects the slot grid in formatarPrecoTabela: with exactly 4 tables, tables 3 to 6 go to
	 * 2_1, 2_2, 3_1 and 3_2; with any other count they go to 1_3, 2_1, 2_2 and 2_3.
	 */
	private int quantidadeTabelas = 0;
	/**
	 * Keys have the form "code-presentation" and values are always null, so only key presence
	 * matters; while this is null, getView hides every check mark.
	 */
	private static HashMap<String, Boolean> produtosVendidos;
	/**
	 * Keys are product codes with null values; when this is null, getView reloads it before
	 * testing the first row.
	 */
	private static HashMap<String, Boolean> produtosComMultiplosRegistros;
	private static String uf;
	/**
	 * Kept so that adding or removing a sold item can flip the check icon on the visible row at
	 * once, without rebinding the list.
	 */
	private static View ultimoViewClicado;
	
	public ProdutoSimpleAdapter(Context context, List<? extends Map<String,?>> data, int resource, String[] from, int[] to, boolean apresentarFornecedor, int tabelaSelecionada, HashMap<Integer, String> hashTabelas){
	      super(context, data, resource, from, to);
	      this.apresentarFornecedor = true;
	      this.tabelaSelecionada = tabelaSelecionada;
	      this.hashTabelas = hashTabelas;
	      // The count is read once here, so it reflects the map's size at construction.
	      this.quantidadeTabelas = hashTabelas != null ? hashTabelas.size() : 0;
	}
	
	public static void inicializaHashProdutosComMultiplosRegistros() {
		produtosComMultiplosRegistros = new HashMap<String, Boolean>();
		// Column 0 of the cursor is the product code; the query is filtered by the static uf.
		Cursor produtos = RepositorioProduto.instance().listarProdutosComMultiplosRegistros(uf);
		if (produtos != null) {
			while (produtos.moveToNext()) {
				produtosComMultiplosRegistros.put(produtos.getString(0), null);
			}
			produtos.close();
		}
	}
	
	public static void setUltimoViewClicado(View v) {
		ultimoViewClicado = v;
	}
	
	public static void setUF(String UF) {
		uf = UF;
	}
	
	public static void inicializaHashProdutosVendidos() {
		produtosVendidos = new HashMap<String, Boolean>();
		Cursor produtos = RepositorioRascunhoPedidoItens.instance().listarItensRascunhoPedido();
		if (produtos != null) {
			while (produtos.moveToNext()) {
				// Columns 2 and 3 are joined with "-", the same key getView builds from the code
				// and presentation views; for example product "123" with presentation "4" gives
				// "123-4".
				produtosVendidos.put(produtos.getString(2)+"-"+produtos.getString(3), null);
			}
			produtos.close();
		}
	}
	
	public static void adicionaHashProdutosVendidos(String cod_produto, String cod_apresentacao) {
		// If the set is not loaded yet, it is built from all draft-order items instead of adding
		// this one key.
		if (produtosVendidos == null)
			inicializaHashProdutosVendidos();
		else 
			produtosVendidos.put(cod_produto+"-"+cod_apresentacao, null);

		// Visibility 0 is View.VISIBLE; the remove method below uses 4, which is View.INVISIBLE.
		if (ultimoViewClicado != null)
			ultimoViewClicado.findViewById(R.id.ivCheck_linhaproduto).setVisibility(0);
	}
	
	public static void retiraHashProdutosVendidos(String cod_produto, String cod_apresentacao) {
		if (produtosVendidos == null)
			inicializaHashProdutosVendidos();
		else 
			produtosVendidos.remove(cod_produto+"-"+cod_apresentacao);
		
		if (ultimoViewClicado != null)
			ultimoViewClicado.findViewById(R.id.ivCheck_linhaproduto).setVisibility(4);
	}
	
	/**
	 * After this, the next getView reloads the multiple-records set, while check marks stay hidden
	 * until the sold set is rebuilt by an init, add or remove call.
	 */
	public static void destroiHashs() {
		produtosVendidos = null;
		produtosComMultiplosRegistros = null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The base class copies the data map into the views; every step below works on those bound
		// texts.
		View linha = super.getView(position, convertView, parent);

		// Each call writes its own slot, so the seven calls can run in any order.
		formatarPrecoTabela(linha, tabelaSelecionada, 1);
		formatarPrecoTabela(linha, tabelaSelecionada, 2);
		formatarPrecoTabela(linha, tabelaSelecionada, 3);

		formatarPrecoTabela(linha, tabelaSelecionada, 4);
		formatarPrecoTabela(linha, tabelaSelecionada, 5);
		formatarPrecoTabela(linha, tabelaSelecionada, 6);
		formatarPrecoTabela(linha, tabelaSelecionada, 7);
		
		// With margin calculation on, the reference price view is hidden but not reformatted.
		if (Parametros.Produto_CalcularMargem) {
			linha.findViewById(R.id.tvMargemReferencia_linhaproduto).setVisibility(View.VISIBLE);
			linha.findViewById(R.id.tvAuxMargemReferencia_linhaproduto).setVisibility(View.VISIBLE);
			linha.findViewById(R.id.tvPrecoReferencia_linhaproduto).setVisibility(View.INVISIBLE);
		} else {
			TextView precoReferencia = (TextView)linha.findViewById(R.id.tvPrecoReferencia_linhaproduto);
			// Only blank text or exactly "0" hides the price; "0.00" is still shown.
			boolean exibirPreco = !(precoReferencia.getText().toString() == null || precoReferencia.getText().toString().trim().equals("") || precoReferencia.getText().toString().trim().equals("0"));
			
			formatarPrecoReferencia(((TextView)linha.findViewById(R.id.tvPrecoReferencia_linhaproduto)), exibirPreco);
		}
		
		TextView texto = (TextView)linha.findViewById(R.id.tvPorcentagemDescontoAutomatico_linhaproduto);
		// A percentage of "0" or empty text hides the percentage together with its leading and
		// trailing labels.
		if (texto == null || texto.getText().equals("0") || texto.getText().length() <= 0) {
			texto.setVisibility(View.INVISIBLE);
			linha.findViewById(R.id.tvAuxInicioDescontoAutomatico_linhaproduto).setVisibility(View.INVISIBLE);
			linha.findViewById(R.id.tvAuxFinalDescontoAutomatico_linhaproduto).setVisibility(View.INVISIBLE);
		} else {
			texto.setVisibility(View.VISIBLE);
			linha.findViewById(R.id.tvAuxInicioDescontoAutomatico_linhaproduto).setVisibility(View.VISIBLE);
			linha.findViewById(R.id.tvAuxFinalDescontoAutomatico_linhaproduto).setVisibility(View.VISIBLE);
		}
		
		texto = (TextView)linha.findViewById(R.id.tvQuantidadeDescontoProduto_linhaproduto);
		// Only empty text hides the quantity-discount labels; "0" is still shown here.
		if (texto == null || texto.getText().length() <= 0) {
			linha.findViewById(R.id.tvAuxInicioDescontoProduto_linhaproduto).setVisibility(View.INVISIBLE);
			linha.findViewById(R.id.tvAuxMeioDescontoProduto_linhaproduto).setVisibility(View.INVISIBLE);
			linha.findViewById(R.id.tvAuxFinalDescontoProduto_linhaproduto).setVisibility(View.INVISIBLE);
		} else {
			linha.findViewById(R.id.tvAuxInicioDescontoProduto_linhaproduto).setVisibility(View.VISIBLE);
			linha.findViewById(R.id.tvAuxMeioDescontoProduto_linhaproduto).setVisibility(View.VISIBLE);
			linha.findViewById(R.id.tvAuxFinalDescontoProduto_linhaproduto).setVisibility(View.VISIBLE);
		}
		
		if (!apresentarFornecedor)
			((TextView)linha.findViewById(R.id.tvFornecedorProduto_linhaproduto)).setHeight(0);
		
		String categoria = ((TextView)linha.findViewById(R.id.tvCategoriaProduto_linhaproduto)).getText().toString();
		
		// The row's outer background comes from a selector chosen by the category text.
		linha.setBackgroundResource(FiltroProduto.retornaSelectorFiltro(categoria));
		
		if (produtosComMultiplosRegistros == null)
			inicializaHashProdutosComMultiplosRegistros();
		
		// Products that have more than one record get the group selector on the inner layout, so
		// they stand out from single-record products.
		if (produtosComMultiplosRegistros.containsKey(((TextView)linha.findViewById(R.id.tvCodigoProduto_linhaproduto)).getText().toString()))
			((RelativeLayout)linha.findViewById(R.id.rlProduto_linhaproduto)).setBackgroundResource(R.drawable.selector_grupo_produto);
		else
			((RelativeLayout)linha.findViewById(R.id.rlProduto_linhaproduto)).setBackgroundResource(R.drawable.selector_produto_normal);
		
		if (produtosVendidos != null) {
			String codigo = ((TextView)linha.findViewById(R.id.tvCodigoProduto_linhaproduto)).getText().toString();
			String apresentacao = ((TextView)linha.findViewById(R.id.tvCodigoApresentacao_linhaproduto)).getText().toString();
			if (produtosVendidos.containsKey(codigo+"-"+apresentacao))
				linha.findViewById(R.id.ivCheck_linhaproduto).setVisibility(View.VISIBLE);
			else
				linha.findViewById(R.id.ivCheck_linhaproduto).setVisibility(View.INVISIBLE);
		} else 
			linha.findViewById(R.id.ivCheck_linhaproduto).setVisibility(View.INVISIBLE);
		
		TextView mul_obrig = ((TextView)linha.findViewById(R.id.tvMultiploObrigatorio_linhaproduto));
		if (mul_obrig != null && mul_obrig.getText() != null && mul_obrig.getText().toString() != null) {
			try {
				// Integer.valueOf throws on empty or non-integer text such as "2.0", and the catch
				// treats that as no multiple; "6" shows the box icon while "0" hides it.
				Integer multiplo = Integer.valueOf(mul_obrig.getText().toString());
				if (multiplo > 0)
					linha.findViewById(R.id.ivCaixa_linhaproduto).setVisibility(View.VISIBLE);
				else
					linha.findViewById(R.id.ivCaixa_linhaproduto).setVisibility(View.INVISIBLE);
			} catch (Throwable e) {
				linha.findViewById(R.id.ivCaixa_linhaproduto).setVisibility(View.INVISIBLE);
			}
		} else {
			linha.findViewById(R.id.ivCaixa_linhaproduto).setVisibility(View.INVISIBLE);
		}
		
		return linha;
	}
	
	/**
	 * Maps a table number to its source text view, which holds the raw price, and to the display
	 * slot that receives the formatted value.
	 */
	private void formatarPrecoTabela(View linha, int tabelaSelecionada, int tabelaNumerica) {
		TextView tabela = null;
		TextView precoTabela = null;
		
		if (tabelaNumerica == 1) {
			tabela = ((TextView)linha.findViewById(R.id.tvPrecoTabela1Produto_linhaproduto));
			precoTabela = ((TextView)linha.findViewById(R.id.tvPrecoTabela1_1Produto_linhaproduto));
		} else
			if (tabelaNumerica == 2) {
				tabela = ((TextView)linha.findViewById(R.id.tvPrecoTabela2Produto_linhaproduto));
				precoTabela = ((TextView)linha.findViewById(R.id.tvPrecoTabela1_2Produto_linhaproduto));
			} else 
				if (tabelaNumerica == 3) {
					tabela = ((TextView)linha.findViewById(R.id.tvPrecoTabela3Produto_linhaproduto));
					precoTabela = ((quantidadeTabelas == 4 ? ((TextView)linha.findViewById(R.id.tvPrecoTabela2_1Produto_linhaproduto)) : ((TextView)linha.findViewById(R.id.tvPrecoTabela1_3Produto_linhaproduto))));
				} else
					if (tabelaNumerica == 4) {
						tabela = ((TextView)linha.findViewById(R.id.tvPrecoTabela4Produto_linhaproduto));
						precoTabela = (quantidadeTabelas == 4 ? ((TextView)linha.findViewById(R.id.tvPrecoTabela2_2Produto_linhaproduto)) : ((TextView)linha.findViewById(R.id.tvPrecoTabela2_1Produto_linhaproduto)));
					} else
						if (tabelaNumerica == 5) {
							tabela = ((TextView)linha.findViewById(R.id.tvPrecoTabela5Produto_linhaproduto));
							precoTabela = (quantidadeTabelas == 4 ? ((TextView)linha.findViewById(R.id.tvPrecoTabela3_1Produto_linhaproduto)) : ((TextView)linha.findViewById(R.id.tvPrecoTabela2_2Produto_linhaproduto)));
						} else
							if (tabelaNumerica == 6) {
								tabela = ((TextView)linha.findViewById(R.id.tvPrecoTabela6Produto_linhaproduto));
								precoTabela = (quantidadeTabelas == 4 ? ((TextView)linha.findViewById(R.id.tvPrecoTabela3_2Produto_linhaproduto)) : ((TextView)linha.findViewById(R.id.tvPrecoTabela2_3Produto_linhaproduto)));
							} else {
								// Only the slot is chosen for table 7; it has no source text
								// view, so its slot stays hidden.
								precoTabela = ((TextView)linha.findViewById(R.id.tvPrecoTabela3_3Produto_linhaproduto));
							}
		
		formatarPrecoTabela(tabela, precoTabela, tabelaNumerica);
		
		// The selected table is highlighted only when several price tables are enabled and the
		// client's default table is not locked; when locked, every other slot collapses, unless
		// tabelaSelecionada is 0.
		if (tabelaSelecionada == tabelaNumerica && Constantes.variasTabelasPreco == true && ! Parametros.Pedido_BloquearTabelaPadraoCliente) {
			precoTabela.setBackgroundColor(Color.BLACK);
			precoTabela.setTextColor(Color.WHITE);
		} else if (tabelaSelecionada != tabelaNumerica && tabelaSelecionada != 0 && Parametros.Pedido_BloquearTabelaPadraoCliente) {
			precoTabela.setVisibility(View.INVISIBLE);
			precoTabela.setHeight(0);
		}
	}
	
	private void formatarPrecoTabela(TextView tabela, TextView precoTabela, int tabelaNumerica) {
		// verifica se eh promotor
		if (Parametros.Pedido_ModoPromotor || tabela == null || hashTabelas == null || ! hashTabelas.containsKey(tabelaNumerica)) {
			// Hidden and collapsed in promoter mode, when there is no source view, or when the
			// table number is not in hashTabelas.
			precoTabela.setVisibility(View.INVISIBLE);
			precoTabela.setHeight(0);
		} else {
			String codigo = tabela.getText().toString();
			// Truncates to the configured decimal places, so "12.3456" with 2 places becomes
			// 12.34, never 12.35.
			BigDecimal preco = bigDecimal(codigo);
			codigo = preco.toString();
			codigo = Formatador.formataValor(codigo);
			precoTabela.setText(codigo);
			// Switching to line limits replaces the zero pixel height that an earlier hide may
			// have left on a reused row.
			precoTabela.setMinLines(0);
			precoTabela.setMaxLines(Integer.MAX_VALUE);
			precoTabela.setVisibility(View.VISIBLE);
		}
	}
	
	private static void formatarPrecoReferencia(TextView referencia, boolean exibir) {
		// Promoter mode hides the reference price even when it has a value.
		if (Parametros.Pedido_ModoPromotor || ! exibir) {
			referencia.setVisibility(View.INVISIBLE);
			referencia.setHeight(0);
		} else {
			String codigo = referencia.getText().toString();
			BigDecimal preco = bigDecimal(codigo);
			codigo = preco.toString();
			codigo = Formatador.formataValor(codigo);
			referencia.setText(codigo);
			referencia.setMinLines(0);
			referencia.setMaxLines(Integer.MAX_VALUE);
			referencia.setVisibility(View.VISIBLE);
		}
	}
	
	private static BigDecimal bigDecimal(String valor) {
		// RoundingMode.DOWN drops extra digits toward zero; text that is not numeric makes the
		// BigDecimal constructor throw NumberFormatException, which is not caught by the callers.
		return new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(),RoundingMode.DOWN);
	}
}
