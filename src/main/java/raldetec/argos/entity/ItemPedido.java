/*
 * Mutable record of public fields with no constructor or logic, so every String and BigDecimal
 * stays null until a caller assigns it.
 */
package raldetec.argos.entity;

import java.math.BigDecimal;

public class ItemPedido {
    public String codigoProduto;
    public String nomeProduto;
    public BigDecimal quantidade;
    public BigDecimal preco;
    public BigDecimal desconto;
    public BigDecimal total;
    public BigDecimal peso;
    public String corCusto;
    public String campanha;
    public String descricaoCampanha;
    public String scoreCusto;
    public String idItem;
    public BigDecimal precoReferencia;
    public BigDecimal tabela;
}
