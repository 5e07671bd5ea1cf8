-- Esquema da base de dados do serviço IVerbaPadService de substituição (stubs/server).
-- As tabelas da empresa e de transferência têm as colunas que a aplicação lê; GetTabelas
-- copia-as tal como estão. As tabelas marcadas "só do servidor" nunca são servidas.

-- Empresa ---------------------------------------------------------------------------------

CREATE TABLE ParamGeral (NumRegisto integer primary key, CasaDec integer not null default 2,
  CasaDecPreco integer not null default 2, CasaDecQuant integer not null default 0,
  NomeEmpresa text not null default '', ContribuinteEmpresa text not null default '',
  MoradaEmpresa text not null default '', LocalidadeEmpresa text not null default '',
  CodPostEmpresa text not null default '', CodPostEmpresaDesc text not null default '',
  PaisEmpresa text not null default '', CapitalSocial real not null default 0,
  RegistoComercial text not null default '', Certificacao text not null default '',
  LocalCarga text not null default '', LocalDescarga text not null default '',
  RodapeObserva text not null default '', NomeEmpresaPrint text not null default '',
  DocCliRapid2Linhas integer not null default 0, DocCliRapidImpObsLinha integer not null default 0,
  ZerarClientes integer not null default 0, DocCliRapid_ConfImpDescAlt integer not null default 0,
  ClassificaRGPD_FT integer not null default 0,
  AltMesaTalao integer not null default 1); -- 4.º campo de GetListaEstadoCli

CREATE TABLE Config_POSProdutosGFS (NumRegisto integer primary key, Codigo text not null default '',
  ChaveTab text not null default '', ChaveCodigo text not null default '');
CREATE TABLE Config_POSProdutosFAV (NumRegisto integer primary key, Codigo text not null default '',
  Produto text not null default '', Ordem integer not null default 0);

CREATE TABLE UtilConfGeral (NumRegisto integer primary key, Utilizador text not null default '',
  Login text not null default '', Caixa text not null default '', AltCaixa text not null default '',
  VendaPronto text not null default '', VendaProntoB text not null default '',
  VendaCredito text not null default '', VendaCreditoB text not null default '',
  DVendaPronto text not null default '', DVendaCredito text not null default '',
  ParaPreco text not null default '', ParaQuant text not null default '',
  Precario text not null default '1', PVP text not null default '', Descontos text not null default '',
  Desconto1 text not null default '', ParaDesc1 text not null default '',
  Desconto2 text not null default '', ParaDesc2 text not null default '',
  Desconto3 text not null default '', ParaDesc3 text not null default '',
  ClientesDiv text not null default '', ParaObsLinha text not null default '',
  AltDescritPro text not null default '', GuiaTransp text not null default '',
  PedePassEncerra integer not null default 0, RestUsaFav integer not null default 0,
  POS_FiltroPro text not null default '', Rest_UsaOutraDescPro integer not null default 0,
  VerbaPad_FechaDoc integer not null default 1, VerbaPad_ImpConsulta integer not null default 1,
  VerbaPad_AddPro integer not null default 1, VerbaPad_AltPro integer not null default 1,
  VerbaPad_DelPro integer not null default 1, Foto blob, FotoHi blob,
  PoeCaption integer not null default 1, Pin text not null default '');
CREATE TABLE UtilConfGeralCliDiv (NumRegisto integer primary key, Utilizador text not null default '',
  Cliente text not null default '', Ordem integer not null default 0);

CREATE TABLE Clientes (NumRegisto integer primary key, Codigo text not null default '',
  Descricao text not null default '', DescricaoOutra text not null default '',
  TempDesc text not null default '', ImgUse text not null default 'L',
  Grupo text not null default '', Familia text not null default '',
  Diversos text not null default '0', Contribuinte text not null default '',
  Deferencia text not null default '', Morada text not null default '', Local text not null default '',
  CodPost text not null default '', Pais text not null default '', PagaComo text not null default '',
  SujeitoPassivo integer not null default 0, RGPD integer not null default 0,
  Telefone text not null default '', Telemovel text not null default '', Observa text not null default '');
CREATE TABLE TabGrupoCli (NumRegisto integer primary key, Codigo text not null default '',
  Descricao text not null default '', Img blob, ImgHi blob);
CREATE TABLE TabFamCli (NumRegisto integer primary key, Codigo text not null default '',
  Descricao text not null default '', Img blob, ImgHi blob);
-- Chaves: os estados das mesas L (livre), O (ocupada), C (consulta impressa), e PESQCLIENTES,
-- PRODIA, PROFAV e '' (imagem vazia).
CREATE TABLE ImgAux (NumRegisto integer primary key, Chave text not null default '', Img blob, ImgHi blob);

CREATE TABLE TabGrupoPro (NumRegisto integer primary key, Codigo text not null default '',
  Descricao text not null default '', Img blob, ImgHi blob);
CREATE TABLE TabFamPro (NumRegisto integer primary key, Codigo text not null default '',
  Descricao text not null default '', Img blob, ImgHi blob);
-- ZonaCopa: zona da cozinha/copa que recebe os pedidos do produto ('' = sem pedido).
CREATE TABLE Produtos (NumRegisto integer primary key, Codigo text not null default '',
  Descricao text not null default '', DescricaoAgeMar text not null default '',
  LvwImg blob, LvwImgHi blob, PoeCaption integer not null default 1, Foto blob,
  ControloRef integer not null default 0, OutUnidades integer not null default 0,
  Grupo text not null default '', Familia text not null default '', SubFamilia text not null default '',
  Rest_Ordena integer not null default 0, PrecoVenda1 real not null default 0,
  PrecoVenda2 real not null default 0, PrecoVenda3 real not null default 0,
  PrecoVenda4 real not null default 0, Unidade text not null default 'UN',
  IvaTabela text not null default '', ZonaCopa text not null default '');
CREATE TABLE ProdutosFav (NumRegisto integer primary key, Produto text not null default '',
  Ordem integer not null default 0);
CREATE TABLE ProdutosDia (NumRegisto integer primary key, Produto text not null default '',
  Data text not null default '');
CREATE TABLE Composicao (NumRegisto integer primary key, Produto text not null default '',
  ProdutoComp text not null default '', QtyCtrl real not null default 0,
  InibirMensagemAviso integer not null default 0, Quantidade real not null default 1,
  PrecoVigora_Comp integer not null default 0, PrecoVigora integer not null default 0,
  PrecoValor real not null default 0, Preco real not null default 0,
  ProdutoCompOp integer not null default 0, ProdutoCompAgrup text not null default '',
  ProdutoCompAgrupBackCor integer not null default 0, ProdutoCompAgrupForeCor integer not null default 0,
  ProdutoCompNumMaxSel integer not null default 0, DataInicial text not null default '',
  Datafinal text not null default '');
CREATE TABLE HistoricoOBS (NumRegisto integer primary key, Codigo text not null default '',
  Observa text not null default '', Produto text not null default '');
CREATE TABLE HistoricoOBSPro (NumRegisto integer primary key, Codigo text not null default '',
  Produto text not null default '');

CREATE TABLE PagaComo (NumRegisto integer primary key, Codigo text not null default '',
  Descricao text not null default '');
CREATE TABLE TabTipoMov (NumRegisto integer primary key, Codigo text not null default '',
  Descricao text not null default '', AfectaCaixa text not null default '',
  Classifica text not null default '');
CREATE TABLE TabPais (NumRegisto integer primary key, Codigo text not null default '',
  Descricao text not null default '');
CREATE TABLE v_TabPostal (NumRegisto integer primary key, Codigo text not null default '',
  Descricao text not null default '');

-- Documentos (transferência) ---------------------------------------------------------------

-- Linhas abertas (Fechado='N') e linhas dos documentos fechados (Fechado='S').
CREATE TABLE MovProduto (NumRegisto integer primary key autoincrement, Cliente text not null default '',
  Codigo text not null default '', Descricao text not null default '', ObsLinha text not null default '',
  QuantNormal real not null default 0, PrecoAplicado real not null default 0,
  TotalLinha real not null default 0, LancadoObs integer not null default 0,
  Identifica text not null default '', IdentificaProPrinc text not null default '',
  RestNumeroPedido text not null default '', Utilizador text not null default '',
  TipoMov text not null default '', Fechado text not null default 'N', Tipo text not null default '',
  Numero integer not null default 0, Data text not null default '', OutImpLinha text not null default '',
  Unidade text not null default '', IvaTabela text not null default '', IvaTaxa real not null default 0,
  DescontoPer1 real not null default 0, DescontoPer2 real not null default 0,
  DescontoPer3 real not null default 0, TotalDesconto real not null default 0,
  DataSys text not null default '');

-- Cabeçalho dos documentos fechados; Cliente é a mesa/cliente de onde vieram as linhas.
CREATE TABLE MovCliente (NumRegisto integer primary key autoincrement, Cliente text not null default '',
  Codigo text not null default '', Descricao text not null default '', Deferencia text not null default '',
  Morada text not null default '', Local text not null default '', CodPostal text not null default '',
  CodPostalDesc text not null default '', Contribuinte text not null default '', Pais text not null default '',
  Data text not null default '', Tipo text not null default '', TipoDesc text not null default '',
  Numero integer not null default 0, Vendedor text not null default '', VendedorDesc text not null default '',
  TabIva1 text not null default '', TabIva2 text not null default '', TabIva3 text not null default '',
  TabIva4 text not null default '', TabIva5 text not null default '', TabIva6 text not null default '',
  TabIva1MotivoIse text not null default '', TabIva2MotivoIse text not null default '',
  TabIva3MotivoIse text not null default '', TabIva4MotivoIse text not null default '',
  TabIva5MotivoIse text not null default '', TabIva6MotivoIse text not null default '',
  TaxIva1 real not null default 0, TaxIva2 real not null default 0, TaxIva3 real not null default 0,
  TaxIva4 real not null default 0, TaxIva5 real not null default 0, TaxIva6 real not null default 0,
  Valor1 real not null default 0, Valor2 real not null default 0, Valor3 real not null default 0,
  Valor4 real not null default 0, Valor5 real not null default 0, Valor6 real not null default 0,
  ValIva1 real not null default 0, ValIva2 real not null default 0, ValIva3 real not null default 0,
  ValIva4 real not null default 0, ValIva5 real not null default 0, ValIva6 real not null default 0,
  Desconto1 real not null default 0, Desconto2 real not null default 0, Desconto3 real not null default 0,
  Desconto4 real not null default 0, Desconto5 real not null default 0, Desconto6 real not null default 0,
  Valor real not null default 0, Iva real not null default 0, Desconto real not null default 0,
  TotalDoc real not null default 0, OutrosImp real not null default 0,
  NotaCertificacao text not null default '', Observa text not null default '',
  ValorIRS real not null default 0, TipoRetencao text not null default '', DataSys text not null default '',
  TipoMovClassifica text not null default '', QRCode text not null default '',
  ATCUD text not null default '', NumDocAT text not null default '', PagaComo text not null default '',
  Entregou real not null default 0, SujeitoPassivo text not null default '',
  LocalCarga text not null default '', LocalDescarga text not null default '',
  MbWayTlm text not null default '');

CREATE TABLE Printers (NumRegisto integer primary key, MachineName text not null default '',
  DefaultPrt integer not null default 0, PrinterName text not null default '');
CREATE TABLE ECU4_EPagamentos_Configura (NumRegisto integer primary key,
  Lista_PagaComo text not null default '', Provider integer not null default 0,
  Payment_Timeout_Secs_SIBS integer not null default 0, Payment_Timeout_Secs_IFTP integer not null default 0);

-- Pedidos da cozinha/copa.
CREATE TABLE HistoricoCopa (NumRegistoHC integer primary key autoincrement,
  NumeroPedido integer not null default 0, DataPedido text not null default '',
  HoraPedido text not null default '', Cliente text not null default '', CliDesc text not null default '',
  CliDescOutra text not null default '', Utilizador text not null default '',
  UtilDesc text not null default '', Produto text not null default '', Descricao text not null default '',
  IdentificaMovPro text not null default '', ObsLinha text not null default '',
  Quantidade real not null default 0, Disponivel text not null default 'N',
  Anulacao text not null default 'N', Entregue text not null default 'N',
  JaImprimiu text not null default 'S', TodoPronto integer not null default 0,
  DataSys text not null default '', DataSysDisponivel text not null default '',
  Zona text not null default '');

-- Só do servidor ------------------------------------------------------------------------------

CREATE TABLE Senhas (Utilizador text primary key, Password text not null default '');
CREATE TABLE ZonaCopa (Codigo text primary key, Descricao text not null default '');
CREATE TABLE TabIva (Codigo text primary key, Taxa real not null default 0, MotivoIse text not null default '');
CREATE TABLE ImpressoesDoc (NumRegisto integer primary key autoincrement, DataSys text not null default '',
  Utilizador text not null default '', MachineName text not null default '',
  Printer text not null default '', Tipo text not null default '', Numero text not null default '',
  Ano text not null default '');
CREATE TABLE Imagens (Chave text primary key, Img blob);
