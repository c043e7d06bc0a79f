/*
 * Two constants, each tied to a two-letter code that is read via getCodigo or compared with the
 * String overload of equals.
 */
package raldetec.argos.entity.dominio;

public enum TipoPedidoEnum {
    VENDA("NF"),
    NAO_VENDA("NV");

    private String codigo;

    TipoPedidoEnum(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }

    public boolean equals(String valor) {
        return  this.codigo.equals(valor);
    }
}
