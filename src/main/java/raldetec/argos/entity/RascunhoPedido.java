/*
 * Holds the header fields of one draft order in memory, with plain getters and setters and no
 * checks, so any field may be null or empty. Codes, notes, coordinates and the address stay as the
 * strings that were set. The three amounts are held as BigDecimal and can be read only as text,
 * through the Formatado getters. The three dates are returned as the same Date objects that were
 * set.
 */
package raldetec.argos.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Bean for the draft order header (table RascunhoPedido of ArgosPedidos.db3, read and written by
 * RepositorioRascunhoPedido). The "...Formatado" getters give BigDecimal.toString, which is stored
 * and read back with new BigDecimal(); a null valor total or desconto comercial gives "0.00", a null
 * peso gives null.
 */
public class RascunhoPedido {
    private long id;
    private String numero;
    private String codigoCliente;
    private String codigoVendedor;
    private String codigoTipoPedido;
    private String codigoPrazo;
    private String codigoFormaPagamento;
    private String codigoTipoEntrega;
    private String codigoTabelaPreco;
    private String observacao;
    private String observacaoLogistica;
    private String justificativa;
    /**
     * Coordinates are kept as text; this class neither parses them nor checks their range.
     */
    private String latitude;
    private String longitude;
    private String endereco;
    private String UUID;
    /**
     * The date getters return the stored Date object itself, so a caller that changes that object
     * also changes this draft.
     */
    private Date dataInicio;
    private Date dataFim;
    private Date dataSaida;
    /**
     * Amounts keep whatever scale they were set with; nothing here rounds them or rescales them.
     */
    private BigDecimal valorTotal;
    private BigDecimal descontoComercial;
    private BigDecimal peso;

    public void setId(long id) {
        this.id = id;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getCodigoCliente() {
        return codigoCliente;
    }

    public void setCodigoCliente(String codigoCliente) {
        this.codigoCliente = codigoCliente;
    }

    public String getCodigoVendedor() {
        return codigoVendedor;
    }

    public void setCodigoVendedor(String codigoVendedor) {
        this.codigoVendedor = codigoVendedor;
    }

    public String getCodigoTipoPedido() {
        return codigoTipoPedido;
    }

    public void setCodigoTipoPedido(String codigoTipoPedido) {
        this.codigoTipoPedido = codigoTipoPedido;
    }

    public String getCodigoPrazo() {
        return codigoPrazo;
    }

    public void setCodigoPrazo(String codigoPrazo) {
        this.codigoPrazo = codigoPrazo;
    }

    public String getCodigoFormaPagamento() {
        return codigoFormaPagamento;
    }

    public void setCodigoFormaPagamento(String codigoFormaPagamento) {
        this.codigoFormaPagamento = codigoFormaPagamento;
    }

    public String getCodigoTipoEntrega() {
        return codigoTipoEntrega;
    }

    public void setCodigoTipoEntrega(String codigoTipoEntrega) {
        this.codigoTipoEntrega = codigoTipoEntrega;
    }

    public String getCodigoTabelaPreco() {
        return codigoTabelaPreco;
    }

    public void setCodigoTabelaPreco(String codigoTabelaPreco) {
        this.codigoTabelaPreco = codigoTabelaPreco;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public String getObservacaoLogistica() {
        return observacaoLogistica;
    }

    public void setObservacaoLogistica(String observacaoLogistica) {
        this.observacaoLogistica = observacaoLogistica;
    }

    public String getJustificativa() {
        return justificativa;
    }

    public void setJustificativa(String justificativa) {
        this.justificativa = justificativa;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public Date getDataInicio() {
        return dataInicio;
    }

    public void setDataInicio(Date dataInicio) {
        this.dataInicio = dataInicio;
    }

    public Date getDataFim() {
        return dataFim;
    }

    public void setDataFim(Date dataFim) {
        this.dataFim = dataFim;
    }

    public Date getDataSaida() {
        return dataSaida;
    }

    public void setDataSaida(Date dataSaida) {
        this.dataSaida = dataSaida;
    }

    /**
     * BigDecimal.toString keeps the value's scale and adds no grouping: new BigDecimal("12.5")
     * gives "12.5", not "12.50", and 1234.50 gives "1234.50". A negative scale gives exponent
     * notation such as "1E+3", which new BigDecimal still reads back to the same value.
     */
    public String getValorTotalFormatado() {
        if (valorTotal != null)
            return valorTotal.toString();
        else
            return "0.00";
    }

    /**
     * null is accepted here and only changes what getValorTotalFormatado returns.
     */
    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }

    /**
     * The "0.00" default has scale 2, so reading it back gives zero with two decimals, the same as
     * a stored 0.00.
     */
    public String getDescontoComercialFormatado() {
        if (descontoComercial != null)
            return descontoComercial.toString();
        else
            return "0.00";
    }

    public void setDescontoComercial(BigDecimal descontoComercial) {
        this.descontoComercial = descontoComercial;
    }

    /**
     * A caller that parses this result must check for null first, because new BigDecimal with a
     * null String throws NullPointerException.
     */
    public String getPesoFormatado() {
        if (peso != null)
            return peso.toString();
        else
            return null;
    }

    public void setPeso(BigDecimal peso) {
        this.peso = peso;
    }
}
