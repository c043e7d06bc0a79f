/*
 * Mutable bean with a plain getter and setter per field, plus string getters for several
 * BigDecimal fields. The formatted getters for quantidade, preco, precoTabela, desconto and
 * precoReferencia fall back to "0.00" when the field is null. Those for descontoAdicional and peso
 * return null instead, so their callers must handle null.
 */
package raldetec.argos.entity;

import java.math.BigDecimal;

public class RascunhoPedidoItem {
    private int id;
    /**
     * Field and accessors use the name UUID as is; it holds any string, and nothing here checks
     * its format.
     */
    private String UUID;
    private String numeroPedido;
    private String codigoProduto;
    private String apresentacao;
    private BigDecimal quantidade;
    private BigDecimal preco;
    private BigDecimal precoTabela;
    private BigDecimal desconto;
    private BigDecimal precoReferencia;
    private BigDecimal descontoAdicional;
    /**
     * Primitive, so an unset tabelaPreco reads as 0 and cannot be told apart from an explicit 0.
     */
    private int tabelaPreco;
    private BigDecimal peso;
    private String campanha;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumeroPedido() {
        return numeroPedido;
    }

    public void setNumeroPedido(String numeroPedido) {
        this.numeroPedido = numeroPedido;
    }

    public String getCodigoProduto() {
        return codigoProduto;
    }

    public void setCodigoProduto(String codigoProduto) {
        this.codigoProduto = codigoProduto;
    }

    public String getApresentacao() {
        return apresentacao;
    }

    public void setApresentacao(String apresentacao) {
        this.apresentacao = apresentacao;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public String getQuantidadeFormatado() {
        // BigDecimal.toString keeps the value's own scale, so 5 prints "5" and 2.50 prints "2.50";
        // only the null fallback is fixed at two decimals.
        if (quantidade != null)
            return quantidade.toString();
        else
            return "0.00";
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getPreco() {
        return preco;
    }

    /**
     * Same fallback as getQuantidadeFormatado; the getters for precoTabela, desconto and
     * precoReferencia repeat this pattern.
     */
    public String getPrecoFormatado() {
        if (preco != null)
            return preco.toString();
        else
            return "0.00";
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco;
    }

    public BigDecimal getPrecoTabela() {
        return precoTabela;
    }

    public String getPrecoTabelaFormatado() {
        if (precoTabela != null)
            return precoTabela.toString();
        else
            return "0.00";
    }

    public void setPrecoTabela(BigDecimal precoTabela) {
        this.precoTabela = precoTabela;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public String getDescontoFormatado() {
        if (desconto != null)
            return desconto.toString();
        else
            return "0.00";
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getPrecoReferencia() {
        return precoReferencia;
    }

    public String getPrecoReferenciaFormatado() {
        if (precoReferencia != null)
            return precoReferencia.toString();
        else
            return "0.00";
    }

    public void setPrecoReferencia(BigDecimal precoReferencia) {
        this.precoReferencia = precoReferencia;
    }

    public BigDecimal getDescontoAdicional() {
        return descontoAdicional;
    }

    /**
     * Unlike the getters above, null yields null rather than "0.00", so callers that concatenate
     * or parse the result must check for null.
     */
    public String getDescontoAdicionalFormatado() {
        if (descontoAdicional != null)
            return descontoAdicional.toString();
        else
            return null;
    }

    public void setDescontoAdicional(BigDecimal descontoAdicional) {
        this.descontoAdicional = descontoAdicional;
    }

    public int getTabelaPreco() {
        return tabelaPreco;
    }

    public void setTabelaPreco(int tabelaPreco) {
        this.tabelaPreco = tabelaPreco;
    }

    public BigDecimal getPeso() {
        return peso;
    }

    public void setPeso(BigDecimal peso) {
        this.peso = peso;
    }

    /**
     * Same null-through behaviour as getDescontoAdicionalFormatado; a value with a negative scale
     * may print in exponent form, such as "1E+3".
     */
    public String getPesoFormatado() {
        if (peso != null)
            return peso.toString();
        else
            return null;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getCampanha() {
        return campanha;
    }

    public void setCampanha(String campanha) {
        this.campanha = campanha;
    }
}
