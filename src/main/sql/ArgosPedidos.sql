-- Empty orders database (ArgosPedidos.db3, also PedidosInicial.db3): only the tables the code reads or
-- writes there and never creates. RepositorioInicializacao.executarScriptsAjusteBasePedidos adds the
-- other columns (ALTER) and tables (CREATE TABLE IF NOT EXISTS) on every start.
-- build/recursos.sh turns this file into the two assets.

CREATE TABLE RascunhoPedido (_id INTEGER PRIMARY KEY AUTOINCREMENT, numero TEXT, dataInicio TEXT, dataFim TEXT,
	cliente TEXT, vendedor TEXT, tipoPedido TEXT, prazo TEXT, formaPagamento TEXT, tipoEntrega TEXT, tabelaPreco TEXT,
	valorTotal REAL, observacao TEXT, descontoComercial REAL, dataSaida TEXT, latitude REAL, longitude REAL,
	justificativa TEXT, segurado INTEGER);

CREATE TABLE Pedido (_id INTEGER PRIMARY KEY, numero TEXT, dataInicio TEXT, dataFim TEXT,
	cliente TEXT, vendedor TEXT, tipoPedido TEXT, prazo TEXT, formaPagamento TEXT, tipoEntrega TEXT, tabelaPreco TEXT,
	valorTotal REAL, observacao TEXT, descontoComercial REAL, dataSaida TEXT, latitude REAL, longitude REAL,
	justificativa TEXT, segurado INTEGER);

CREATE TABLE HistoricoPedido (_id INTEGER PRIMARY KEY, numero TEXT, dataInicio TEXT, dataFim TEXT,
	cliente TEXT, vendedor TEXT, tipoPedido TEXT, prazo TEXT, formaPagamento TEXT, tipoEntrega TEXT, tabelaPreco TEXT,
	valorTotal REAL, observacao TEXT, descontoComercial REAL, dataSaida TEXT, latitude REAL, longitude REAL,
	justificativa TEXT, segurado INTEGER);

CREATE TABLE RascunhoPedidoItens (_id INTEGER PRIMARY KEY AUTOINCREMENT, pedido TEXT, produto TEXT, apresentacao TEXT,
	quantidade REAL, preco REAL, desconto REAL, precoTabela REAL, descontoAdicional REAL);

CREATE TABLE PedidoItens (_id INTEGER PRIMARY KEY AUTOINCREMENT, pedido TEXT, produto TEXT, apresentacao TEXT,
	quantidade REAL, preco REAL, desconto REAL, precoTabela REAL, descontoAdicional REAL);

CREATE TABLE HistoricoPedidoItens (_id INTEGER PRIMARY KEY AUTOINCREMENT, pedido TEXT, produto TEXT, apresentacao TEXT,
	quantidade REAL, preco REAL, desconto REAL, precoTabela REAL, descontoAdicional REAL);

-- Filled from Argos.db3's RetornoPedidos on sync (RepositorioSincronizacao.transferirStatusPedidos), read before that.
CREATE TABLE Retornos (pedido TEXT, data TEXT, statusPedido TEXT, valorTotal REAL, valorAtendido REAL,
	observacaoRetorno TEXT, codigoCliente TEXT, cnpjCliente TEXT, razaoSocialCliente TEXT, nomeFantasiaCliente TEXT);

-- The code's CREATE lacks fonte and its ALTER runs before it.
CREATE TABLE Localizacao (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, data TEXT, latitude REAL, longitude REAL,
	fonte TEXT);

-- Rebuilt when an order screen opens (RepositorioProduto), read before that.
CREATE TABLE HistoricoProdutos (produto TEXT, mes1 REAL, mes2 REAL, mes3 REAL);
