/*
 * Each constant carries a two-digit code; declaration order is not code order, since "03" comes
 * last.
 */
package raldetec.argos.entity.dominio;

public enum StatusPedidoEnum {
	AGENDADO("00"),
	NAO_VENDEU("01"),
	VENDA_REALIZADA("02"),
	FATURADO_INTEGRAL("04"),
	FATURADO_PARCIAL("05"),
	CANCELADO("99"),
	EM_PROCESSAMENTO("03");

	private String codigo;

	StatusPedidoEnum(String codigo) {
		this.codigo = codigo;
	}

	public String getCodigo() {
		return codigo;
	}

	/**
	 * Overload, chosen only for arguments statically typed String; null gives false.
	 */
	public boolean equals(String valor) {
		return  this.codigo.equals(valor);
	}
}
