/*
 * Holds the program's settings as mutable static fields: on/off flags, numeric limits and rates,
 * text values and single-character codes. Any class reads these fields directly, with no instance
 * needed. In this document, Util reads Pedido_QuantidadeCasasDecimais to pick the BigDecimal scale
 * and Pedido_UnificarDesconto to decide whether calcularTotal applies the item discount. reset
 * puts each field back to the value it holds when the class loads, so callers must write the
 * settings again before readers see real values.
 */
package raldetec.argos.util;

public class Parametros {

    /**
     * Has no initializer, so it starts false like the other flags, and reset sets it back to
     * false.
     */
    public static boolean Cobranca_EmbutirJurosTotalTitulo;
    public static boolean Cobranca_OcultarColunasPorConta = false;
    public static boolean Cobranca_ApresentarRecebimento = false;

    /**
     * The three Cobranca_ values are doubles that start at 0, and reset returns them to 0.
     */
    public static double Cobranca_MultaFixo = 0;
    public static double Cobranca_MultaPercentual = 0;
    public static double Cobranca_TaxaJurosMensal = 0;

    public static boolean Conexao_ObrigarAtualizacaoDiaria = false;

    public static boolean Pedido_AcumularFlex = false;
    public static boolean Pedido_ConsiderarFlexAcumulado = false;
    public static boolean Pedido_BloquearAlteracaoPreco = false;

    /**
     * Char fields without an initializer start as char code 0, the same value reset assigns, and
     * readers see that value until a setting is written.
     */
    public static char Cliente_FiltroPadrao;
    public static char Cliente_NomeExibicao;

    public static boolean Pedido_BloquearPagtoPadraoCliente = false;
    public static boolean Pedido_BloquearPrazoPadraoCliente = false;
    public static boolean Pedido_BloquearVendaEstoqueZerado = false;
    public static boolean Pedido_BloquearTabelaPadraoCliente = false;
    public static boolean Pedido_BloquearTipoEntregaPadraoCliente = false;
    public static boolean Pedido_BloquearTipoPedidoPadraoCliente = false;

    public static boolean Pedido_LimitarFormaPagtoCliente = false;
    public static boolean Pedido_LimitarPrazosCliente = false;
    public static boolean Pedido_LimitarTipoVendaCliente = false;
    public static boolean Pedido_LimitarTabelaPreco = false;
    public static boolean Pedido_PermitirDescontoAvistaTabelado = false;
    /**
     * When true, Util.calcularTotal returns quantity times price without taking off the discount.
     * When false, it subtracts the discount from the truncated total: for example, 3 x 10.00 with
     * discount 5 gives 30.00 - 1.50 = 28.50.
     */
    public static boolean Pedido_UnificarDesconto = false;
    public static boolean Tabela_ExibirPrecoUnitario = false;
    public static boolean Produto_CalcularMargem = false;
    public static boolean Agenda_PermitirInclusao = false;

    /**
     * Text settings start as null, so code that reads them has to cope with null until a value is
     * set.
     */
    public static String Pedido_BotoesDesconto = null;
    public static String Pedido_BotoesQuantidade = null;
    public static String Geral_NomeEmpresa = null;
    /**
     * Integer limits and counts start at 0, and reset returns them to 0.
     */
    public static int Pedido_PrazoDataSaida = 0;
    public static int Pedido_MaximoItens = 0;
    public static int Pedido_TamanhoObservacao = 0;
    public static int Pedido_MaximoFotos = 0;
    public static int Pedido_MinimoFotos = 0;

    public static boolean Pedido_OcultarBotoesPreco = false;
    public static boolean Pedido_ModoPromotor = false;
    public static boolean Vendedor_ForcarGPS = false;
    public static boolean Pedido_PermitirQuantidadeFracionada = false;
    public static char Pedido_PerguntaRepeticao;
    public static boolean Pedido_InformarPatrimonio = false;
    public static boolean Pedido_InformarPatrimonioQRCODE = false;
    public static boolean Pedido_RestringirPrecosTabelados = false;
    public static boolean Pedido_ApresentarDescontoComercialPorItem = false;
    public static int Pedido_BloquearPorQuantidadeMaximaPedidos = 0;
    public static boolean Pedido_AlterarPrecoComTeclado = false;
    /**
     * Util.casasDecimaisOperacao treats 0 or a negative value as 2 places, so the default gives 2.
     * A value of 4 makes totals, discounts and prices truncate with ROUND_DOWN to 4 places.
     */
    public static int Pedido_QuantidadeCasasDecimais = 0;
    public static boolean Pedido_ApresentarObservacaoLogistica = false;
    public static boolean Pedido_CalcularST = false;
    public static int Pedido_DiasAtualizacaoCliente = 0;
    public static String Pedido_LabelObservacaoLogistica = null;
    public static String Pedido_AlertaObservacaoLogistica = null;
    public static boolean Pedido_CalcularIPI = false;
    public static boolean Produto_ArredondarImpostos = false;

    /**
     * Returns each field to its class-load value: false for flags, 0 for numbers, null for strings
     * and char code 0 for chars. The assignments do not follow the declaration order, so a field
     * added above must also be added here, or it keeps its current value across a reset.
     */
    public static void reset() {
        // Assigning the int constant 0 to a char compiles because the constant fits in a char,
        // which gives char code 0.
        Cliente_FiltroPadrao = 0;
        Cliente_NomeExibicao = 0;
        Pedido_PerguntaRepeticao = 0;
        Cobranca_EmbutirJurosTotalTitulo = false;
        Cobranca_OcultarColunasPorConta = false;
        Cobranca_ApresentarRecebimento = false;
        Conexao_ObrigarAtualizacaoDiaria = false;
        Pedido_AcumularFlex = false;
        Pedido_BloquearAlteracaoPreco = false;
        Pedido_BloquearPagtoPadraoCliente = false;
        Pedido_BloquearPrazoPadraoCliente = false;
        Pedido_BloquearVendaEstoqueZerado = false;
        Pedido_BloquearTabelaPadraoCliente = false;
        Pedido_BloquearTipoEntregaPadraoCliente = false;
        Pedido_BloquearTipoPedidoPadraoCliente = false;
        Pedido_LimitarFormaPagtoCliente = false;
        Pedido_LimitarPrazosCliente = false;
        Pedido_LimitarTipoVendaCliente = false;
        Pedido_LimitarTabelaPreco = false;
        Pedido_PermitirDescontoAvistaTabelado = false;
        Pedido_UnificarDesconto = false;
        Tabela_ExibirPrecoUnitario = false;
        Produto_CalcularMargem = false;
        Agenda_PermitirInclusao = false;
        Cobranca_MultaFixo = 0;
        Cobranca_MultaPercentual = 0;
        Cobranca_TaxaJurosMensal = 0;
        Geral_NomeEmpresa = null;
        Pedido_BotoesDesconto = null;
        Pedido_BotoesQuantidade = null;
        Pedido_PrazoDataSaida = 0;
        Pedido_MaximoItens = 0;
        Pedido_TamanhoObservacao = 0;
        Pedido_MaximoFotos = 0;
        Pedido_MinimoFotos = 0;
        Pedido_OcultarBotoesPreco = false;
        Pedido_ModoPromotor = false;
        Vendedor_ForcarGPS = false;
        Pedido_PermitirQuantidadeFracionada = false;
        Pedido_ConsiderarFlexAcumulado = false;
        Pedido_InformarPatrimonio = false;
        Pedido_InformarPatrimonioQRCODE = false;
        Pedido_RestringirPrecosTabelados = false;
        Pedido_ApresentarDescontoComercialPorItem = false;
        Pedido_BloquearPorQuantidadeMaximaPedidos = 0;
        Pedido_AlterarPrecoComTeclado = false;
        Pedido_QuantidadeCasasDecimais = 0;
        Pedido_ApresentarObservacaoLogistica = false;
        Pedido_CalcularST = false;
        Pedido_DiasAtualizacaoCliente = 0;
        Pedido_LabelObservacaoLogistica = null;
        Pedido_AlertaObservacaoLogistica = null;
        Pedido_CalcularIPI = false;
        Produto_ArredondarImpostos = false;
    }

}
