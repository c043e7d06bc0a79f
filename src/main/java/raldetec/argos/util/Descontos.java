package raldetec.argos.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Regras de desconto do produto em venda, carregadas por RepositorioDesconto.preencherDescontos
 * (mais o desconto do prazo, posto por ManterItem) e lidas pelas telas do item. Valores em %.
 *
 * Aumento maximo nao informado (null, tambem apos zerarDescontos) significa aumento sem limite:
 * a tabela rascunho ganha a coluna aumentoMaximo vazia (RepositorioDesconto:92-101), as linhas
 * null mantem o valor anterior, e a troca para tabelas de preco maior, a repeticao do ultimo preco
 * e o botao de aumentar preco (ManterItem) so funcionam assim. Um aumento maximo 0 nao deixa o
 * preco passar do preco de tabela.
 */
public class Descontos {

	private static final BigDecimal CEM = new BigDecimal("100");

	private static BigDecimal descontoMaximoVendedor = BigDecimal.ZERO;
	private static BigDecimal descontoMaximoEmpresa = BigDecimal.ZERO;
	private static BigDecimal descontoAutomatico = BigDecimal.ZERO;
	private static BigDecimal descontoPorPrazo = BigDecimal.ZERO;
	private static BigDecimal aumentoMaximo;
	// Faixas por quantidade minima, na ordem crescente em que sao adicionadas.
	private static List<BigDecimal[]> descontosPorQuantidade = new ArrayList<BigDecimal[]>();

	public static void zerarDescontos() {
		descontoPorPrazo = BigDecimal.ZERO;
		descontoMaximoVendedor = BigDecimal.ZERO;
		descontoMaximoEmpresa = BigDecimal.ZERO;
		descontoAutomatico = BigDecimal.ZERO;
		aumentoMaximo = null;
		descontosPorQuantidade.clear();
	}

	public static void setDescontoMaximoVendedor(BigDecimal desconto) {
		descontoMaximoVendedor = desconto;
	}

	public static void setDescontoMaximoEmpresa(BigDecimal desconto) {
		descontoMaximoEmpresa = desconto;
	}

	public static void setDescontoAutomatico(BigDecimal desconto) {
		descontoAutomatico = desconto;
	}

	public static void setAumentoMaximo(BigDecimal aumento) {
		aumentoMaximo = aumento;
	}

	public static void setDescontoPorPrazo(BigDecimal desconto) {
		descontoPorPrazo = desconto;
	}

	public static void adicionarDescontoPorQuantidade(BigDecimal quantidadeMinima, BigDecimal desconto) {
		descontosPorQuantidade.add(new BigDecimal[]{quantidadeMinima, desconto});
	}

	public static BigDecimal getDescontoMaximoVendedor() {
		return descontoMaximoVendedor;
	}

	public static BigDecimal getDescontoMaximoEmpresa() {
		return descontoMaximoEmpresa;
	}

	public static BigDecimal getDescontoAutomatico() {
		return descontoAutomatico;
	}

	/**
	 * Maximo do vendedor mais o desconto adicional permitido pelo prazo do pedido.
	 */
	public static BigDecimal getDescontoMaximoVendedorComAdicional() {
		return descontoMaximoVendedor.add(descontoPorPrazo);
	}

	/**
	 * Desconto da maior faixa cuja quantidade minima a quantidade alcanca; 0 se nenhuma.
	 */
	public static BigDecimal descontoPorQuantidade(BigDecimal quantidade) {
		BigDecimal desconto = BigDecimal.ZERO;
		for (BigDecimal[] faixa : descontosPorQuantidade) {
			if (quantidade.compareTo(faixa[0]) >= 0) {
				desconto = faixa[1];
			}
		}
		return desconto;
	}

	/**
	 * O piso do desconto: o maior entre o automatico e o da faixa de quantidade.
	 */
	public static BigDecimal maiorDesconto(BigDecimal quantidade) {
		return descontoAutomatico.max(descontoPorQuantidade(quantidade));
	}

	/**
	 * Se o novo preco nao passa do preco de tabela acrescido do aumento maximo.
	 */
	public static boolean aumentoLiberado(BigDecimal precoTabela, BigDecimal novoPreco) {
		return aumentoMaximo == null || novoPreco.compareTo(aumentoMaximo(precoTabela)) <= 0;
	}

	/**
	 * O maior preco permitido: o de tabela mais o aumento maximo, truncado nas casas do preco de
	 * tabela (as da operacao).
	 * Sem aumento maximo informado nao ha limite, e aumentoLiberado nunca manda para ca.
	 */
	public static BigDecimal aumentoMaximo(BigDecimal precoTabela) {
		BigDecimal aumento = aumentoMaximo == null ? BigDecimal.ZERO : aumentoMaximo;
		return precoTabela.add(precoTabela.multiply(aumento).divide(CEM, precoTabela.scale(), BigDecimal.ROUND_DOWN));
	}
}
