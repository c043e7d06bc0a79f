/*
 * Builds an HTML email summary of one order, identified by its number, by reading the order, its
 * client, its lookup descriptions and its item lines through the repository singletons.
 * retornarPedidoFormatado drives everything: it appends one table row per item through
 * adicionarItem, then fills the header and footer placeholders through preencherEmailPedido, and
 * finally joins the three template parts. The template fields are rewritten in place and meioEmail
 * only grows, so each instance yields one email. Tax columns appear only when ST or IPI
 * calculation is enabled in Parametros.
 */
package raldetec.argos.util;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Date;

import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioFormaPagamento;
import raldetec.argos.bd.RepositorioPedido;
import raldetec.argos.bd.RepositorioPedidoItens;
import raldetec.argos.bd.RepositorioPrazo;
import raldetec.argos.bd.RepositorioProduto;
import raldetec.argos.bd.RepositorioTipoEntrega;
import raldetec.argos.bd.RepositorioTipoPedido;
import raldetec.argos.bd.RepositorioVendedor;

public class EmailPedido
{
	/**
	 * Header template; each ARGOS_* token is replaced by preencherEmailPedido. The Parametros
	 * flags are read when the instance is created, so the header, row and footer templates always
	 * agree on whether the two tax columns exist.
	 */
	private String inicioEmail = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"> <html xmlns=\"http://www.w3.org/1999/xhtml\"> <head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /> <title>ARGOS - Pedido</title> </head> <body bgcolor=\"#F4F4F4\" style=\"font-family: Verdana, Geneva, sans-serif;font-size: 18px;\"> <table width=\"100%\" border=\"0\" >" +
			"   <caption style=\"font-size:26px; color:#006699; font-weight:bold; border-bottom:1px solid #ccc; \tmargin-bottom:10px; padding:5px 0; text-align:left;\">ARGOS_NOME_EMPRESA</caption>" +
			"   <tbody>" +
			"     <tr>" +
			"       <td><strong>Pedido:\u00a0</strong>ARGOS_NUMERO_PEDIDO</td>" +
			"       <td><strong>Tipo do Pedido:\u00a0</strong>ARGOS_TIPO_PEDIDO</td>" +
			"       <td ><strong>Data do Pedido:\u00a0</strong>ARGOS_DATA_PEDIDO</td>" +
			"     </tr>" +
			"     <tr>" +
			"       <td colspan=\"2\"><strong>Cliente:\u00a0</strong>ARGOS_NOME_CLIENTE</td>" +
			"       <td><strong>CNPJ:\u00a0</strong>ARGOS_CNPJ_CLIENTE</td>" +
			"     </tr>" +
			"     <tr>" +
			"       <td colspan=\"2\"><strong>Endere\u00e7o:\u00a0</strong>ARGOS_ENDERECO_CLIENTE</td>" +
			"       <td><strong>Cidade:\u00a0</strong>ARGOS_CIDADE_CLIENTE</td>" +
			"     </tr>" +
			"     <tr>" +
			"       <td colspan=\"2\"><strong>Vendedor:\u00a0</strong>ARGOS_NOME_VENDEDOR</td>" +
			"       <td><strong>Entrega:\u00a0</strong>ARGOS_TIPO_ENTREGA</td>" +
			"     </tr>" +
			"     <tr>" +
			"       <td><strong>Prazo:\u00a0</strong>ARGOS_PRAZO</td>" +
			"       <td><strong>Pagamento:\u00a0</strong>ARGOS_PAGAMENTO</td>" +
			"       <td></td>" +
			"     </tr>" +
			"   </tbody>" +
			" </table>" +
			" <br />" +
			" <table width=\"100%\"  style=\"border:1px solid #006699;\" cellpadding=\"5\" cellspacing=\"0\">" +
			"   <tbody>" +
			"     <tr bgcolor=\"#006699\" style=\"color:#FFF;\">" +
			"       <td ><strong>Produto</strong></td>" +
			"       <td align=\"right\"><strong>Qtd.</strong></td>" +
			"       <td align=\"right\"><strong>Pre\u00e7o</strong></td>" +
			"       <td align=\"right\"><strong>Total</strong></td> " +
			(Parametros.Pedido_CalcularST || Parametros.Pedido_CalcularIPI ?
			"      <td align=\"right\"><strong>Impostos</strong></td>" +
			"<td align=\"right\"><strong>Total+Impostos</strong></td> "
			: "") +
			"    </tr> ";

	/**
	 * Holds the filled item rows, concatenated in cursor order by adicionarItem.
	 */
	private String meioEmail = "";

	/**
	 * Template for one item row, copied and filled per item; the original is never modified.
	 */
	private String padraoMeioEmail = "    <tr>" +
			"    \t<td>ARGOS_NOME_ITEM</td>" +
			"    \t<td align=\"right\">ARGOS_QUANTIDADE_ITEM</td>" +
			"    \t<td align=\"right\">ARGOS_PRECO_ITEM</td>" +
			"    \t<td align=\"right\">ARGOS_TOTAL_ITEM</td>" +
			(Parametros.Pedido_CalcularST || Parametros.Pedido_CalcularIPI ?
			"    \t<td align=\"right\">ARGOS_IMPOSTO_ITEM</td><td align=\"right\">ARGOS_TOTAL_IMPOSTO_ITEM</td>"
			: "") +
			"    </tr>";

	/**
	 * Footer with the order total and, when taxes are enabled, the tax sum and the total with
	 * taxes; it also closes the table and the document.
	 */
	private String fimEmail = "    <tr>" +
			"       <td colspan=\"3\" align=\"left\"><strong>VALOR TOTAL DO PEDIDO:</strong></td>" +
			"       <td align=\"right\"><strong>R$ ARGOS_VALOR_TOTAL</strong></td> " +
			(Parametros.Pedido_CalcularST || Parametros.Pedido_CalcularIPI ?
			"      <td align=\"right\"><strong>R$ ARGOS_VALOR_IMPOSTO_IPI_ST</strong></td>" +
			"<td align=\"right\"><strong>R$ ARGOS_VALOR_IMPOSTO_TOTAL</strong></td> "
					: "") +
			"    </tr>   </tbody> </table> </body> </html> ";

	String numeroPedido;

	public EmailPedido(String pedido)
	{
		numeroPedido = pedido;
	}
	
	/**
	 * Returns the complete HTML, or the fixed error text when the order or its client cannot be
	 * found. The order cursor stays open until after preencherEmailPedido, because columns 1 and
	 * 11 are read there.
	 */
	public String retornarPedidoFormatado()
	{
		Cursor pedido = RepositorioPedido.instance().consultarPedidoNumero(numeroPedido);
		String emailRetorno = "Erro na geração do email";
		
		if (pedido != null && pedido.moveToFirst())
		{
			// Order columns read by index: 1 number, 3 date, 4 client code, 5 seller, 6 order
			// type, 7 term, 8 payment, 9 delivery, 11 order total.
			Cursor cliente = RepositorioCliente.instance().listarClientesPorCodigo(pedido.getString(4));
			if (cliente != null && cliente.moveToNext())
			{
				String vendedor = RepositorioVendedor.instance().consultarNomeVendedor(pedido.getString(5));
				String tipoPedido = RepositorioTipoPedido.instance().consultarDescricaoTipoPedido(pedido.getString(6));
				String prazo = RepositorioPrazo.instance().consultarDescricaoPrazo(pedido.getString(7));
				String entrega = RepositorioTipoEntrega.instance().consultarDescricaoTipoEntrega(pedido.getString(9));
				String pagamento = RepositorioFormaPagamento.instance().consultarDescricaoFormaPagamento(pedido.getString(8));
				// If parsing fails, dataf stays null and the date placeholder becomes empty.
				Date data = DataUtil.transformaDate(pedido.getString(3), "yyyy-MM-dd hh:mm:ss");
				String dataf = null;
				if (data != null)
				{
					dataf = DataUtil.formataData(data, null);
				}

				//Dados do cliente
				String nomeCliente = cliente.getString(RepositorioCliente.POS_CodigoCliente) + " - " +
						cliente.getString(RepositorioCliente.POS_RazaoSocial);
				String doc = cliente.getString(RepositorioCliente.POS_Cnpj);
				String endereco = cliente.getString(RepositorioCliente.POS_Endereco);
				// The neighbourhood is appended only when present, for example "Rua A, 10 -
				// Centro".
				if (cliente.getString(RepositorioCliente.POS_Bairro) != null)
					endereco += " - " + cliente.getString(RepositorioCliente.POS_Bairro);
				String uf = cliente.getString(RepositorioCliente.POS_UF);
				String cidade = cliente.getString(RepositorioCliente.POS_Cidade) + " - " + uf;
				// All client fields have been copied, so the cursor can be closed; uf is still
				// needed for the per-state tax lookup below.
				cliente.close();

				BigDecimal totalSemST = BigDecimal.ZERO;
				// totalST sums the ST and IPI amounts. totalSemST sums the item totals with taxes.
				// Items with no product/table row add their plain total to totalSemST only.
				BigDecimal totalST = new BigDecimal("0");
				// Item columns: 2 product code, 3 price table, 4 quantity, 5 unit price, 6
				// discount.
				Cursor cursorItens = RepositorioPedidoItens.instance().listarItensPedidoTudo(numeroPedido);
				if (cursorItens != null && cursorItens.getCount() > 0)
				{
					while (cursorItens.moveToNext())
					{
						BigDecimal preco = bigDecimal(cursorItens.getString(5));
						BigDecimal total = preco.multiply(bigDecimal(cursorItens.getString(4)));
						// Truncates rather than rounds. With 2 decimal places, 3 × 3.33 gives 9.99
						// exactly, while 2.335 would become 2.33.
						total = total.setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);

						String desconto = cursorItens.getString(6);
						// Se não for unificar o desconto, aplica o desconto depois da multiplicação
						if (desconto != null && !Parametros.Pedido_UnificarDesconto)
						{
							if (bigDecimal(desconto).compareTo(BigDecimal.ZERO) != 0)
							{
								total = Util.calcularPreco(total, bigDecimal(desconto));
							}
						}

						String descricaoST = "";
						String tabela = cursorItens.getString(3);
						String produto = cursorItens.getString(2);
						BigDecimal totalComImpostos = total;
						if (Parametros.Pedido_CalcularST || Parametros.Pedido_CalcularIPI)
						{
							// ST and IPI rates depend on product, price table and client state;
							// columns 6 and 7 hold the percentages.
							Cursor cursorProdutoTabela = RepositorioProduto.instance().retornarProdutoListaTabelaSimples(produto, tabela, uf);
							if (cursorProdutoTabela != null)
							{
								if (cursorProdutoTabela.moveToFirst())
								{
									BigDecimal st = bigDecimal(cursorProdutoTabela.getString(6));
									BigDecimal ipi = bigDecimal(cursorProdutoTabela.getString(7));
									BigDecimal stIpi = ipi.add(st);

									//Calcula o ST
									BigDecimal indiceST = st.divide(BigDecimal.TEN);
									// Dividing twice by ten turns a percentage into a fraction
									// exactly, so no rounding mode is needed; ST 10 gives 0.10,
									// and on a 200.00 total vindST is 20.00.
									indiceST = indiceST.divide(BigDecimal.TEN);
									BigDecimal vindST = total.multiply(indiceST);
									vindST = vindST.setScale(Util.casasDecimaisOperacao(), Parametros.Produto_ArredondarImpostos ? BigDecimal.ROUND_HALF_UP : BigDecimal.ROUND_DOWN);

									//Calcula o IPI
									BigDecimal indiceIPI = ipi.divide(BigDecimal.TEN);
									indiceIPI = indiceIPI.divide(BigDecimal.TEN);
									BigDecimal vIPI = total.multiply(indiceIPI);
									vIPI = vIPI.setScale(Util.casasDecimaisOperacao(), Parametros.Produto_ArredondarImpostos ? BigDecimal.ROUND_HALF_UP : BigDecimal.ROUND_DOWN);

									// The multiplier is 1 plus the combined rate. With ST 10 and
									// IPI 5 it is 1.15, so 200.00 becomes 230.00 and totalST grows
									// by 30.00.
									BigDecimal indiceTotal = stIpi.divide(BigDecimal.TEN);
									indiceTotal = indiceTotal.divide(BigDecimal.TEN);
									indiceTotal = indiceTotal.add(BigDecimal.ONE);
									totalComImpostos = total.multiply(indiceTotal);
									totalComImpostos = totalComImpostos.setScale(Util.casasDecimaisOperacao(), Parametros.Produto_ArredondarImpostos ? BigDecimal.ROUND_HALF_UP : BigDecimal.ROUND_DOWN);

									totalST = totalST.add(vindST).add(vIPI);

									if (Parametros.Pedido_CalcularST)
									{
										descricaoST = "ST: " + Formatador.formataValor(vindST.toString()) + " (" + Formatador.formataValor(st.toString()) + "%)";
									}
									if (Parametros.Pedido_CalcularIPI)
									{
										// When both taxes are shown, they are separated by a line
										// break inside the same cell.
										descricaoST += (descricaoST.equals("") ? "" : "<br>") +
												"IPI: " + Formatador.formataValor(vIPI.toString()) + " (" + Formatador.formataValor(ipi.toString()) + "%)";
									}
								}
							}
							if (cursorProdutoTabela != null)
								cursorProdutoTabela.close();
							// Runs only when a tax flag is set, so otherwise totalSemST stays
							// zero; its footer placeholder does not exist in that case either.
							totalSemST = totalSemST.add(totalComImpostos);
						}

						// The display name is "code - description" from the product table.
						Cursor prod = RepositorioProduto.instance().retornarProdutoSimples(cursorItens.getString(2));
						if (prod != null && prod.moveToNext())
						{
							adicionarItem(prod.getString(0) + " - " +
									prod.getString(1),
									cursorItens.getString(4),
									Formatador.formataValor(preco.toString()),
									Formatador.formataValor(total.toString()),
									descricaoST,
									Formatador.formataValor(totalComImpostos.toString()));
							prod.close();
						}
						else
						{
							if (prod != null)
								prod.close();
							// Without a product row, the raw product code is shown instead.
							// Quantity is passed unformatted in both branches.
							adicionarItem(cursorItens.getString(2),
									cursorItens.getString(4),
									Formatador.formataValor(preco.toString()),
									Formatador.formataValor(total.toString()),
									descricaoST,
									Formatador.formataValor(totalComImpostos.toString()));
						}
					}
				}
				if (cursorItens != null)
					cursorItens.close();
				
				// The order total comes from the order record itself, not from the sum of the item
				// rows.
				preencherEmailPedido(Parametros.Geral_NomeEmpresa, pedido.getString(1), 
						tipoPedido, dataf, nomeCliente, doc, endereco, cidade, vendedor, 
						entrega, prazo, pagamento, Formatador.formataValor(pedido.getString(11)),
						Formatador.formataValor(totalSemST.toString()), Formatador.formataValor(totalST.toString()));
				pedido.close();
				// Called only after every replacement, since it simply concatenates the current
				// template fields.
				emailRetorno = retornarEmailFormatadoHtml();
			}
			else
			{
				if (cliente != null)
					cliente.close();
				pedido.close();
			}
		} //if (pedido != null)
		else if (pedido != null)
			pedido.close();
		// Each branch closes the cursors it opened before reaching this return.
		return emailRetorno;
	}

	/**
	 * Null becomes zero; other values are truncated to the operation scale, for example "12.3456"
	 * to 12.34 with 2 places. Non-numeric text makes the BigDecimal constructor throw
	 * NumberFormatException.
	 */
	private static BigDecimal bigDecimal(String numero)
	{
		if (numero != null)
			return new BigDecimal(numero).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
		return BigDecimal.ZERO;
	}
	
	private void preencherEmailPedido(String nomeEmpresa, String pedido, String tipoPedido, String dataPedido,
			String cliente, String cnpj, String endereco, String cidade, String vendedor, String tipoEntrega,
			String prazo, String pagamento, String valorTotalPedido, String valorTotalComImpostos, String totalImposto)
	{
		// Null values become empty text, so String.replace never receives null. cidade has no
		// check because it is built by concatenation and is never null.
		nomeEmpresa = (nomeEmpresa == null) ? "" : nomeEmpresa;
		pedido = (pedido == null) ? "" : pedido;
		tipoPedido = (tipoPedido == null) ? "" : tipoPedido;
		dataPedido = (dataPedido == null) ? "" : dataPedido;
		cliente = (cliente == null) ? "" : cliente;
		cnpj = (cnpj == null) ? "" : cnpj;
		endereco = (endereco == null) ? "" : endereco;
		vendedor = (vendedor == null) ? "" : vendedor;
		tipoEntrega = (tipoEntrega == null) ? "" : tipoEntrega;
		prazo = (prazo == null) ? "" : prazo;
		pagamento = (pagamento == null) ? "" : pagamento;
		valorTotalPedido = (valorTotalPedido == null) ? "" : valorTotalPedido;
		valorTotalComImpostos = (valorTotalComImpostos == null) ? "" : valorTotalComImpostos;
		totalImposto = (totalImposto == null) ? "" : totalImposto;
		
		inicioEmail = inicioEmail.replace("ARGOS_NOME_EMPRESA", nomeEmpresa);
		inicioEmail = inicioEmail.replace("ARGOS_NUMERO_PEDIDO", pedido);
		inicioEmail = inicioEmail.replace("ARGOS_TIPO_PEDIDO", tipoPedido);
		inicioEmail = inicioEmail.replace("ARGOS_DATA_PEDIDO", dataPedido);
		
		inicioEmail = inicioEmail.replace("ARGOS_NOME_CLIENTE", cliente);
		inicioEmail = inicioEmail.replace("ARGOS_CNPJ_CLIENTE", cnpj);
		inicioEmail = inicioEmail.replace("ARGOS_ENDERECO_CLIENTE", endereco);
		inicioEmail = inicioEmail.replace("ARGOS_CIDADE_CLIENTE", cidade);

		inicioEmail = inicioEmail.replace("ARGOS_NOME_VENDEDOR", vendedor);
		inicioEmail = inicioEmail.replace("ARGOS_TIPO_ENTREGA", tipoEntrega);
		inicioEmail = inicioEmail.replace("ARGOS_PRAZO", prazo);
		inicioEmail = inicioEmail.replace("ARGOS_PAGAMENTO", pagamento);

		// These replacements exist in fimEmail only when a tax flag is set; otherwise they change
		// nothing.
		fimEmail = fimEmail.replace("ARGOS_VALOR_TOTAL", valorTotalPedido);
		fimEmail = fimEmail.replace("ARGOS_VALOR_IMPOSTO_TOTAL", valorTotalComImpostos);

		fimEmail = fimEmail.replace("ARGOS_VALOR_IMPOSTO_IPI_ST", totalImposto);
	}
	
	/**
	 * Fills a copy of the row template with already formatted values and appends it; when taxes
	 * are disabled, the tax tokens are absent and those replacements do nothing.
	 */
	private void adicionarItem(String produto, String quantidade, String preco, String valor, String impostos, String totalComImpostos)
	{
		String item = padraoMeioEmail.replace("ARGOS_NOME_ITEM", produto);
		item = item.replace("ARGOS_QUANTIDADE_ITEM", quantidade);
		item = item.replace("ARGOS_PRECO_ITEM", preco);
		item = item.replace("ARGOS_TOTAL_ITEM", valor);
		// ARGOS_IMPOSTO_ITEM faz parte de ARGOS_TOTAL_IMPOSTO_ITEM, por isso este é substituído antes
		item = item.replace("ARGOS_TOTAL_IMPOSTO_ITEM", totalComImpostos);
		item = item.replace("ARGOS_IMPOSTO_ITEM", impostos);
		// Rows accumulate in call order, which is the item cursor order.
		meioEmail += item;
	}
	
	private String retornarEmailFormatadoHtml()
	{
		// Header, item rows and footer together form one complete HTML document.
		return inicioEmail + meioEmail + fimEmail;
	}
}
