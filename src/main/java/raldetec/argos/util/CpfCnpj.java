package raldetec.argos.util;

/**
 * Documento do cliente com mascara: 11 digitos como CPF (000.000.000-00), 14 como CNPJ
 * (00.000.000/0000-00); qualquer outro valor, inclusive null, fica como veio.
 */
public class CpfCnpj {

	private String cpfCnpj;

	public CpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getCpfCnpj() {
		if (cpfCnpj == null) {
			return null;
		}
		if (cpfCnpj.matches("[0-9]{11}")) {
			return cpfCnpj.replaceAll("([0-9]{3})([0-9]{3})([0-9]{3})([0-9]{2})", "$1.$2.$3-$4");
		}
		if (cpfCnpj.matches("[0-9]{14}")) {
			return cpfCnpj.replaceAll("([0-9]{2})([0-9]{3})([0-9]{3})([0-9]{4})([0-9]{2})", "$1.$2.$3/$4-$5");
		}
		return cpfCnpj;
	}
}
