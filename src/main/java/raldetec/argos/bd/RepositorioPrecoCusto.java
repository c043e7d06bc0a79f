/*
 * Works out cost-based markup percentages and maps them to score bands, reading cost and band
 * tables from Argos.db3 and draft order lines from ArgosPedidos.db3. permiteCalcularPrecoCusto
 * checks that MarkupCusto has rows and, if so, loads the MarkupPontuacao bands into a cached list
 * that pontuacaoPrecoCusto searches, loading it itself when still null. percentualPrecoCusto turns
 * a price and a cost into a markup percentage, and precoCustoPedido sums it over draft lines,
 * weighted by quantity. The query methods swallow errors and return false or null, except
 * precoCustoPedido, which lets them reach the caller.
 */
package raldetec.argos.bd;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;

import mob10.android.framework.bd.Repositorio;

import raldetec.argos.entity.ItemPedido;
import raldetec.argos.entity.PrecoCusto;
import raldetec.argos.util.Util;

public class RepositorioPrecoCusto extends Repositorio {

	/**
	 * Created on the first call of instance(); the cached band list lives on it, so every caller
	 * shares one copy.
	 */
	private static RepositorioPrecoCusto instanciaRepositorio;
	
	/**
	 * Bands sorted by Percentual, highest first; stays null until preencherPrecoCusto succeeds.
	 */
	private ArrayList<PrecoCusto> listPrecoCusto;
	
	public static RepositorioPrecoCusto instance() {
		
		if(instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioPrecoCusto();
		}
		
		return instanciaRepositorio;
	}
	
	
	public boolean permiteCalcularPrecoCusto() {
		Cursor cursor = null;
		boolean temRegistro = false;
		
		try {
			cursor = Repositorio.getDataBase("Argos.db3").rawQuery("SELECT * FROM MarkupCusto ", null);
			
			if(cursor.moveToNext() && cursor.getCount() > 0) {
				temRegistro = true;
			}
			
		} catch(Exception e) {
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// Bands load only when cost data exists, so calling this first fills the cache used by
		// pontuacaoPrecoCusto.
		if(temRegistro) {
			preencherPrecoCusto();
		}
		
		return temRegistro;
	}

	
	private void preencherPrecoCusto() {
		Cursor cursor = null;
		
		try {
			cursor = Repositorio.getDataBase("Argos.db3").rawQuery("SELECT Codigo, Percentual, Cor, Bloqueado FROM MarkupPontuacao mp ORDER BY Percentual DESC", null);
		
			// Replaced before reading, so a reload drops old bands; an error mid-loop leaves a
			// partial list.
			listPrecoCusto = new ArrayList<PrecoCusto> ();
			
			while(cursor.moveToNext()) {
				String codigo = cursor.getString(0);
				BigDecimal percentual = bigDecimal(cursor.getString(1));
				String cor = cursor.getString(2);
				int bloqueado = cursor.getInt(3);
				
				PrecoCusto precoCusto = new PrecoCusto(codigo, percentual, cor, bloqueado);
				listPrecoCusto.add(precoCusto);
			}
			
		} catch(Exception e) {
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	
	private static BigDecimal bigDecimal(String valor) {
		BigDecimal retorno = null;
		
		if (valor != null && valor.length() > 0) {
			// Truncated, not rounded: with two places, "12.349" becomes 12.34; null or empty input
			// gives null.
			retorno = new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
		}
		
		return retorno;
	}
	
	
	public BigDecimal percentualPrecoCusto(BigDecimal valorProduto, BigDecimal valorCusto) {
		BigDecimal retorno = null;
		
		if (valorCusto != null && valorProduto != null) {
		
			// Markup over cost, (price - cost) * 100 / cost: price 15, cost 10 gives 50; a zero
			// cost makes divide throw.
			retorno = valorProduto.subtract(valorCusto);
			retorno = retorno.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN);
			retorno = retorno.divide(valorCusto, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
			
		}
		
		return retorno;
	}
	
	
	public PrecoCusto pontuacaoPrecoCusto(BigDecimal percentual) {
		
		if(listPrecoCusto == null) {
			preencherPrecoCusto();
		}
		
		if(listPrecoCusto == null) {
			return null;
		}
		
		PrecoCusto pontuacao = null;
		PrecoCusto maiorPercentual = null;
		
		// Picks the smallest band at or above the percentage: bands 50, 30, 10 and 25 give 30.
		for(PrecoCusto precoCusto : listPrecoCusto) {
		
			if(precoCusto.percentual.compareTo(percentual) >= 0) {
				
				if(pontuacao == null || pontuacao.percentual.compareTo(precoCusto.percentual) > 0) {
					pontuacao = precoCusto;
				}
				
			}
			
			if(maiorPercentual == null || precoCusto.percentual.compareTo(maiorPercentual.percentual) > 0) {
				maiorPercentual = precoCusto;
			}
			
		}
		
		// Above every band, the highest band is used, so 60 gives 50; null comes back only with no
		// bands.
		if(pontuacao == null && maiorPercentual != null && percentual.compareTo(maiorPercentual.percentual) > 0) {
			pontuacao = maiorPercentual;
		}
		
		return pontuacao;
	}
	
	public BigDecimal precoCustoProduto(String produto) {
		BigDecimal retorno = null;
		Cursor cursor = null;
		
		try {
			cursor = Repositorio.getDataBase("Argos.db3").rawQuery(
					"SELECT custo FROM MarkupCusto WHERE 	produto = ? ",
					new String[] { produto });

			// Only the first matching row's cost is used.
			if (cursor.moveToFirst()) {
				retorno = bigDecimal(cursor.getString(0));
			}

		} catch (Exception e) {
			
		} finally {
			if (cursor != null) {
				cursor.close();
			} 
		}
		
		return retorno;
	}
	
	
	/**
	 * Define a nota e a quantidade de um pedido
	 * @return ItemPedido com Desconto = nota e Quantidade = Quantidade
	 */
	public ItemPedido precoCustoPedido(String produto) {
		String query = null;
		String[] argumentos = null;
		ItemPedido itemPedido = new ItemPedido();
		itemPedido.quantidade = BigDecimal.ZERO.setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
		itemPedido.desconto = BigDecimal.ZERO.setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
		Cursor cursor = null;
		
		try {
			// With a product given, its own draft lines are left out of the totals.
			if(produto != null) {
				// DISTINCT takes each draft line once, with r._id, so lines with equal price,
				// cost and quantity each add.
				query = "SELECT DISTINCT r.preco, m.custo, r.quantidade, r._id FROM RascunhoPedidoItens r 	INNER JOIN attached.MarkupCusto m ON m.produto = r.produto WHERE r.produto <> ?";
				argumentos = new String[] { produto };
			} else { 
				query = "SELECT DISTINCT r.preco, m.custo, r.quantidade, r._id FROM RascunhoPedidoItens r 	INNER JOIN attached.MarkupCusto m ON m.produto = r.produto ";
			}
			
			// Attaching makes Argos.db3 reachable as "attached" for the join; the finally block
			// detaches it even when the query throws.
			Repositorio.attach("ArgosPedidos.db3", "Argos.db3", "/data/data/raldetec.argos/databases/");
			cursor = Repositorio.getDataBase("ArgosPedidos.db3").rawQuery(query, argumentos);
			
			if(cursor != null) {
				
				while(cursor.moveToNext()) {
					
					BigDecimal nota = RepositorioPrecoCusto.instance()
															.percentualPrecoCusto(bigDecimal(cursor.getString(0)), 
																				  bigDecimal(cursor.getString(1)));
					
					BigDecimal quantidade = bigDecimal(cursor.getString(2));
	 
					// A missing price or cost gives a null nota, yet the line's quantity still
					// counts.
					if (nota != null) {
						// Summing nota × quantity lets desconto / quantidade give a weighted
						// average: 50% × 2 and 20% × 3 give 160 over 5.
						itemPedido.desconto = itemPedido.desconto.add( nota.multiply(quantidade).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));
					}
					itemPedido.quantidade = itemPedido.quantidade.add(quantidade);
				}
			} 
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			Repositorio.detach("ArgosPedidos.db3");
		}
			
		return itemPedido;
	}
	
}
