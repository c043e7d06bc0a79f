/*
 * Maps a product filter symbol to two drawable resources, one for the filter selector and one for
 * the funnel icon.
 */
package raldetec.argos.util;

import raldetec.argos.R;

/**
 * Opções de filtro dos produtos, com suas descrições. Retorna o selector de filtro e o selector do funil
 * correspondentes ao filtro selecionado.
 */

public class FiltroProduto {
    /**
     * Parallel to FILTRO_PRODUTO_DESCRICAO, so index i of one matches index i of the other, and
     * index 0 is the no-filter choice.
     */
    public static final String[] FILTRO_PRODUTO = new String[]{"", "*", "!", "+", "-", "$", "<"};
    public static final String[] FILTRO_PRODUTO_DESCRICAO = new String[]{"Nenhum filtro", "* Sem Estoque", "! Produto Novo",
            "+ Preco Majorado", "- Preco Reduzido", "$ Promocao", "< Entrada"};

    /**
     * Tests indices 1 to 6 in order. The empty symbol, null and any unknown text fall through to
     * the normal selector. equals is called on the array element, so null input doesn't throw.
     */
    public static int retornaSelectorFiltro(String filtro) {
        if (FILTRO_PRODUTO[1].equals(filtro))
            return R.drawable.selector_filtro_produto_sem_estoque;
        else if (FILTRO_PRODUTO[2].equals(filtro))
            return R.drawable.selector_filtro_produto_produto_novo;
        else if (FILTRO_PRODUTO[3].equals(filtro))
            return R.drawable.selector_filtro_produto_preco_majorado;
        else if (FILTRO_PRODUTO[4].equals(filtro))
            return R.drawable.selector_filtro_produto_preco_reduzido;
        else if (FILTRO_PRODUTO[5].equals(filtro))
            return R.drawable.selector_filtro_produto_promocao;
        else if (FILTRO_PRODUTO[6].equals(filtro))
            return R.drawable.selector_filtro_produto_entrada;
        return R.drawable.selector_produto_normal;
    }

    /**
     * Same matching as retornaSelectorFiltro, returning the plain funnel when no symbol matches.
     */
    public static int retornaSelectorFunil(String filtro) {
        if (FILTRO_PRODUTO[1].equals(filtro))
            return R.drawable.selector_funil_sem_estoque;
        else if (FILTRO_PRODUTO[2].equals(filtro))
            return R.drawable.selector_funil_produto_novo;
        else if (FILTRO_PRODUTO[3].equals(filtro))
            return R.drawable.selector_funil_preco_majorado;
        else if (FILTRO_PRODUTO[4].equals(filtro))
            return R.drawable.selector_funil_preco_reduzido;
        else if (FILTRO_PRODUTO[5].equals(filtro))
            return R.drawable.selector_funil_promocao;
        else if (FILTRO_PRODUTO[6].equals(filtro))
            return R.drawable.selector_funil_entrada;
        return R.drawable.selector_funil;
    }
}
