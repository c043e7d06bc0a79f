/*
 * Four constants without fields or methods, told apart only by identity.
 */
package raldetec.argos.entity.dominio;

public enum RepetirPrecoEnum {
	REPETIR_PRECO,
	REPETIR_DESCONTO,
	TUDO,
	QUANTIDADE
}
