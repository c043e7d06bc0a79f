/*
 * A mutable holder of fourteen String fields, each reached through a plain getter and setter with
 * no validation, conversion or defaults, so amounts, dates and codes stay as text and any parsing
 * or formatting is left to the code that fills or reads the object.
 */
package raldetec.argos.net.sinc;

public class SincRequestRecebimentoCobranca {
	/**
	 * The fields keep capitalized names while the accessors use standard bean names, so NumTitulo
	 * is reached through getNumTitulo and setNumTitulo; code that maps fields by name sees the
	 * capitalized form.
	 */
	private String NumTitulo;
	private String RecebidoPrincipal;
	private String RecebidoJuros;
	private String DataRecebimento;
	private String Tipo;
	private String DataCheque;
	/**
	 * This is the only field whose name starts in lowercase.
	 */
	private String identificadorUnico;
	private String Usuario;
	private String Empresa;
	private String Chave;
	private String TipoCobranca;
	private String CodigoCliente;
	private String NumeroDeposito;
	private String DataVencimento;
	
	public String getNumTitulo() {
		return NumTitulo;
	}

	public void setNumTitulo(String numTitulo) {
		NumTitulo = numTitulo;
	}

	public String getRecebidoPrincipal() {
		return RecebidoPrincipal;
	}

	public void setRecebidoPrincipal(String recebidoPrincipal) {
		RecebidoPrincipal = recebidoPrincipal;
	}

	public String getRecebidoJuros() {
		return RecebidoJuros;
	}

	public void setRecebidoJuros(String recebidoJuros) {
		RecebidoJuros = recebidoJuros;
	}

	public String getDataRecebimento() {
		return DataRecebimento;
	}

	public void setDataRecebimento(String dataRecebimento) {
		DataRecebimento = dataRecebimento;
	}

	public String getTipo() {
		return Tipo;
	}

	public void setTipo(String tipo) {
		Tipo = tipo;
	}

	public String getDataCheque() {
		return DataCheque;
	}

	public void setDataCheque(String dataCheque) {
		DataCheque = dataCheque;
	}

	public String getIdentificadorUnico() {
		return identificadorUnico;
	}

	public void setIdentificadorUnico(String identificadorUnico) {
		// The parameter has the same name as the field, so this. is needed here; the other setters
		// compile without it because their fields differ from the parameter by the capital first
		// letter.
		this.identificadorUnico = identificadorUnico;
	}

	public String getUsuario() {
		return Usuario;
	}

	public void setUsuario(String usuario) {
		Usuario = usuario;
	}

	public String getEmpresa() {
		return Empresa;
	}

	public void setEmpresa(String empresa) {
		Empresa = empresa;
	}

	public String getChave() {
		return Chave;
	}

	public void setChave(String chave) {
		Chave = chave;
	}

	public String getTipoCobranca() {
		return TipoCobranca;
	}

	public void setTipoCobranca(String tipoCobranca) {
		TipoCobranca = tipoCobranca;
	}

	public String getCodigoCliente() {
		return CodigoCliente;
	}

	public void setCodigoCliente(String codigoCliente) {
		CodigoCliente = codigoCliente;
	}

	public String getNumeroDeposito() {
		return NumeroDeposito;
	}

	public void setNumeroDeposito(String numeroDeposito) {
		NumeroDeposito = numeroDeposito;
	}

	public String getDataVencimento() {
		return DataVencimento;
	}

	public void setDataVencimento(String dataVencimento) {
		DataVencimento = dataVencimento;
	}
}
