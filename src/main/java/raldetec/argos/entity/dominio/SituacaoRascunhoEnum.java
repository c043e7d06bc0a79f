/*
 * Four plain constants carrying no data or behaviour of their own.
 */
package raldetec.argos.entity.dominio;

public enum SituacaoRascunhoEnum {
	EXIBIR_PEDIDO,
	ALTERAR_PEDIDO,
	NOVO_PEDIDO,
	SEM_PEDIDO
}
