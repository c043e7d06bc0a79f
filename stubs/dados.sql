-- Stands in for the company's own data on the sync server (per company and user), from which it builds each Argos.db3.
-- Lines up to the first "-- @" go into every base. "-- @<nome>" opens a part that goes into the base of <nome> and of
-- every login "<nome>.<...>"; "-- @*" into every base. "-- @<empresa>.<usuario> <OK|SUSP|BLOCK>" declares that user
-- (FTP login <empresa>.<usuario>, password <usuario>.<empresa>) and the mark usuario.asp answers for it.
INSERT INTO StatusPedido (codigo, descricao, cor, ordem) VALUES ('00', 'Agendado', '224,224,224', 1), ('01', 'Não vendeu', '255,205,210', 2), ('02', 'Venda', '200,230,201', 3), ('99', 'Cancelado', '189,189,189', 4);
INSERT INTO SituacaoCliente (codigo, descricao) VALUES ('L', 'Liberado'), ('C', 'Cortado'), ('B', 'Bloqueado');
INSERT INTO TipoPedido (codigo, descricao, valorMinimoTotal, valorMinimoParcela) VALUES ('NF', 'Venda', 50, 25), ('NV', 'Não venda', 0, 0);
INSERT INTO FormaPagamento (codigo, descricao) VALUES ('BO', 'Boleto'), ('DI', 'Dinheiro');
INSERT INTO Prazo (Codigo, Descricao, titulos, prazo1, prazo2) VALUES ('01', 'À vista', 0, 0, NULL), ('02', '28 dias', 1, 28, NULL), ('03', '28/56 dias', 2, 28, 56);
INSERT INTO TabelaPreco (codigo, descricao) VALUES (1, 'Tabela 1'), (2, 'Tabela 2');
INSERT INTO JustificativaPedido (codigo, descricao, ordem) VALUES ('01', 'Cliente fechado', 1), ('02', 'Sem necessidade', 2);
INSERT INTO Vendedor_UF_Padrao (uf) VALUES ('SP');
INSERT INTO Parametros (CHAVE, TIPO, VALOR) VALUES ('Pedido.DiasAtualizacaoCliente', 'I', '30'), ('Pedido.BotoesQuantidade', 'S', '1;2;3;4;5;6/10;12;20;24;30;50'), ('Pedido.MaximoItens', 'I', '100'), ('Pedido.TamanhoObservacao', 'I', '200'), ('Cobranca.ApresentarRecebimento', 'B', 'S'), ('Cobranca.TaxaJurosMensal', 'D', '2,5'), ('Cobranca.MultaPercentual', 'D', '2');
-- @demo
INSERT INTO Parametros (CHAVE, TIPO, VALOR) VALUES ('Geral.NomeEmpresa', 'S', 'Demo Distribuidora');
INSERT INTO Fornecedor (codigo, nome, quantidade) VALUES ('F1', 'Laticínios Serra', 2), ('F2', 'Moinho Paulista', 1);
INSERT INTO Produto (codigo, descricao, fornecedor, sinal, saldoEstoque, peso) VALUES ('1001', 'Queijo prato 500 g', 'F1', 'A', 120, 0.5), ('1002', 'Manteiga 200 g', 'F1', 'A', 80, 0.2), ('2001', 'Farinha de trigo 1 kg', 'F2', 'B', 300, 1);
INSERT INTO ProdutoListaTabela (produto, descricao, sinal, fornecedor, nomeFornecedor, codigoApresentacao, uf, descricaoUnidade, descontoAutomatico, descontoMaximoVendedor, descontoMaximoEmpresa, saldoEstoque, precoTabela1, precoTabela2, precoReferencia1, precoReferencia2, peso, quantidadeUnidade, preco) VALUES
	('1001', 'Queijo prato 500 g', 'A', 'F1', 'Laticínios Serra', 'UN', 'SP', 'Unidade', 0, 5, 10, 120, 18.9, 17.5, 18.9, 17.5, 0.5, 1, 18.9),
	('1002', 'Manteiga 200 g', 'A', 'F1', 'Laticínios Serra', 'UN', 'SP', 'Unidade', 0, 5, 10, 80, 9.8, 9.2, 9.8, 9.2, 0.2, 1, 9.8),
	('2001', 'Farinha de trigo 1 kg', 'B', 'F2', 'Moinho Paulista', 'UN', 'SP', 'Unidade', 0, 3, 6, 300, 5.4, 5.1, 5.4, 5.1, 1, 1, 5.4);
INSERT INTO PrecoProdutoBase (produto, uf) VALUES ('1001', 'SP'), ('1002', 'SP'), ('2001', 'SP');
INSERT INTO Campanha (codigo, descricao, inicio, fim) VALUES ('10', 'Laticínios em dobro', date('now', 'localtime', '-1 day') || ' 00:00:00', date('now', 'localtime', '+5 days') || ' 00:00:00'), ('8', 'Páscoa', datetime('now', 'localtime', '-30 days'), datetime('now', 'localtime', '-3 days'));
INSERT INTO CampanhaItens (campanha, seq, produto, desconto, qtdMinima, qtdMaxima) VALUES ('10', 1, '1001', 10, 2, 6), ('10', 2, '1002', 0, 1, 0), ('8', 1, '2001', 2, 1, 0);
-- @demo.JoaoSilva OK
INSERT INTO Vendedor (codigo, nome, flex, flexPercentual, cota, totalClientes, positivacaoClientes, pedidos, vendas, grupo, emailSupervisor) VALUES ('0101', 'João Silva', 150, 2, 30000, 2, 1, 4, 12500, '', 'supervisor@demo.example');
INSERT INTO Cliente (codigo, cnpj, razaoSocial, nomeFantasia, endereco, bairro, cidade, uf, cep, telefone, contato1, dataUltimaCompra, saldoDevedor, situacaoCredito, limiteCredito, disponivelCredito, tipoPedidoPadrao, prazoPadrao, formaPagamentoPadrao, permiteDescontoProduto, descontoAutomatico, descontoMaximoVendedor, flexMaximoPedido, DataCadastro, email, descontoMaximoEmpresa, descontoComercialAutomatico, descontoComercialMaximo) VALUES
	('C001', '11222333000181', 'Mercado Bom Preço Ltda', 'Bom Preço', 'Rua das Flores, 10', 'Centro', 'São Paulo', 'SP', '01010000', '1133334444', 'Carlos', '2024-11-20 00:00:00', 350, 'L', 5000, 4650, 'NF', '02', 'BO', 1, 0, 5, 50, '2020-03-01 00:00:00', 'compras@bompreco.example', 10, 0, 0),
	('C002', '44555666000172', 'Padaria Pão Quente ME', 'Pão Quente', 'Av. Brasil, 200', 'Mooca', 'São Paulo', 'SP', '03110000', '1122223333', 'Rita', '', 0, 'L', 2000, 2000, 'NF', '01', 'DI', 1, 0, 5, 20, '2022-08-15 00:00:00', NULL, 10, 0, 0);
INSERT INTO Cobranca (_id, cliente, dataVencimento) VALUES (1, 'C001', date('now', '-10 days')), (2, 'C002', date('now', '+5 days'));
INSERT INTO Cobranca_Calculada (_id, cliente, razaoSocial, nomeFantasia, titulo, tipo, pedido, dataVencimento, dataEmissao, valorBruto, valorPago, jurosAcumulado, TaxaJurosMensal, juros, MultaFixo, MultaPercentual, atraso, valorFinal, vendedor) VALUES
	(1, 'C001', 'Mercado Bom Preço Ltda', 'Bom Preço', 'T-5001', 'BO', '01010001', date('now', '-10 days'), date('now', '-38 days'), 350, 0, 2.92, '2,5', 2.92, '0', '2', 10, 359.92, '0101'),
	(2, 'C002', 'Padaria Pão Quente ME', 'Pão Quente', 'T-5002', 'BO', '01010002', date('now', '+5 days'), date('now', '-23 days'), 100, 0, 0, '2,5', 0, '0', '0', -5, 100, '0101');
INSERT INTO VendedorMetas (codigoGrupo, descricaoGrupo, codigoSubGrupo, descricaoSubGrupo, metaFinanceira, metaPositivacao, realizadoFinanceiro, realizadoPositivacao, extra) VALUES ('G1', 'Laticínios', 'S1', 'Queijos', 1000, '10', 750, '8', '');
INSERT INTO Desempenho (Label, Tipo, Sql, Ordem) VALUES ('Vendas', '$', 'SELECT vendas FROM Vendedor', 1), ('Pedidos', 'I', 'SELECT count(*) FROM attached.Pedido', 2), ('Positivação', '%', 'SELECT positivacaoClientes * 100.0 / totalClientes FROM Vendedor', 3);
INSERT INTO AgendaPedidos (Data, Sequencial, Cliente, NumeroPedido, ValorPedido, StatusPedido) VALUES (date('now', 'localtime') || ' 00:00:00', 1, 'C001', '', 0, '00'), (date('now', 'localtime') || ' 00:00:00', 2, 'C002', '', 0, '00');
-- @demo.MariaSouza SUSP
INSERT INTO Vendedor (codigo, nome, cota, grupo) VALUES ('102', 'Maria Souza', 20000, '');
INSERT INTO Cliente (codigo, cnpj, razaoSocial, nomeFantasia, cidade, bairro, uf, situacaoCredito, limiteCredito, disponivelCredito, tipoPedidoPadrao, prazoPadrao, formaPagamentoPadrao, permiteDescontoProduto, descontoAutomatico, descontoMaximoVendedor, descontoMaximoEmpresa, descontoComercialAutomatico, descontoComercialMaximo) VALUES ('C003', '77888999000163', 'Empório Vila Ltda', 'Empório Vila', 'Santos', 'Gonzaga', 'SP', 'L', 3000, 3000, 'NF', '02', 'BO', 1, 0, 5, 10, 0, 0);
-- @norte
INSERT INTO Parametros (CHAVE, TIPO, VALOR) VALUES ('Geral.NomeEmpresa', 'S', 'Norte Atacado');
INSERT INTO Fornecedor (codigo, nome, quantidade) VALUES ('N1', 'Café Norte', 1);
INSERT INTO Produto (codigo, descricao, fornecedor, sinal, saldoEstoque) VALUES ('7001', 'Café torrado 500 g', 'N1', 'A', 60);
INSERT INTO ProdutoListaTabela (produto, descricao, sinal, fornecedor, nomeFornecedor, codigoApresentacao, uf, descricaoUnidade, descontoAutomatico, descontoMaximoVendedor, descontoMaximoEmpresa, saldoEstoque, precoTabela1, precoTabela2, precoReferencia1, precoReferencia2, quantidadeUnidade, preco) VALUES ('7001', 'Café torrado 500 g', 'A', 'N1', 'Café Norte', 'UN', 'SP', 'Unidade', 0, 4, 8, 60, 14.5, 13.9, 14.5, 13.9, 1, 14.5);
INSERT INTO PrecoProdutoBase (produto, uf) VALUES ('7001', 'SP');
-- @norte.AnaLima OK
INSERT INTO Vendedor (codigo, nome, cota, grupo) VALUES ('301', 'Ana Lima', 15000, '');
INSERT INTO Cliente (codigo, cnpj, razaoSocial, nomeFantasia, cidade, bairro, uf, situacaoCredito, limiteCredito, disponivelCredito, tipoPedidoPadrao, prazoPadrao, formaPagamentoPadrao, permiteDescontoProduto, descontoAutomatico, descontoMaximoVendedor, descontoMaximoEmpresa, descontoComercialAutomatico, descontoComercialMaximo) VALUES ('N001', '12312312000199', 'Cafeteria Central Ltda', 'Cafeteria Central', 'Campinas', 'Cambuí', 'SP', 'L', 1500, 1500, 'NF', '01', 'DI', 1, 0, 4, 8, 0, 0);
-- @*
INSERT INTO Pedido_Cliente_Situacao (cliente, codigo, descricao, permiteVenda) SELECT c.codigo, s.codigo, s.descricao, s.codigo = 'L' FROM Cliente c JOIN SituacaoCliente s ON s.codigo = c.situacaoCredito;
INSERT INTO Pedido_Cliente_TipoPedido (cliente, codigo, descricao, padrao, ordem) SELECT c.codigo, t.codigo, t.descricao, t.codigo = c.tipoPedidoPadrao, t.rowid FROM Cliente c, TipoPedido t;
INSERT INTO Pedido_Cliente_Prazo (cliente, codigo, descricao, padrao, ordem, descontoMaximoItem, descontoComercial) SELECT c.codigo, p.Codigo, p.Descricao, p.Codigo = c.prazoPadrao, p.rowid, 5, 0 FROM Cliente c, Prazo p;
INSERT INTO Pedido_Cliente_FormaPagamento (cliente, codigo, descricao, padrao, ordem) SELECT c.codigo, f.codigo, f.descricao, f.codigo = c.formaPagamentoPadrao, f.rowid FROM Cliente c, FormaPagamento f;
INSERT INTO Pedido_Cliente_TabelaPreco (cliente, codigo, descricao, padrao, ordem) SELECT c.codigo, t.codigo, t.descricao, t.codigo = 1, t.codigo FROM Cliente c, TabelaPreco t;
INSERT INTO Pedido_Cliente_TipoEntrega (cliente, codigo, descricao, padrao, ordem) SELECT codigo, 'E', 'Entrega', 1, 1 FROM Cliente UNION ALL SELECT codigo, 'R', 'Retira', 0, 2 FROM Cliente;
INSERT INTO Pedido_Cliente_Produto (cliente, produto, uf, descontoAutomatico, descontoMaximoVendedor, descontoMaximoEmpresa, descontoPorQuantidade, quantidadeMinimaDesconto) SELECT c.codigo, p.produto, p.uf, p.descontoAutomatico, p.descontoMaximoVendedor, p.descontoMaximoEmpresa, coalesce(p.descontoPorQuantidade, 0), coalesce(p.quantidadeMinimaDesconto, 0) FROM Cliente c JOIN ProdutoListaTabela p ON p.uf = c.uf;
INSERT INTO CidadeBairroLista (Local) SELECT DISTINCT cidade || '-' || bairro FROM Cliente;
