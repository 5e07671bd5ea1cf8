-- Dados de exemplo do serviço IVerbaPadService de substituição (stubs/server).
-- Utilizadores: U01 "Ana" (password ana123, PIN 1234, todos os direitos);
--               U02 "Bruno" (password bruno123, sem PIN, não fecha documentos nem apaga linhas).
-- Mesas: M01, M02 (Sala / Interior), M11, M12 (Esplanada / Exterior); clientes C0001, C0002.
-- Produtos: P001 Bitoque, P002 Prego no pão, M001 Menu do dia (composto, com opções),
--           B001 Água, B002 Refrigerante; notas O001 Sem sal, O002 Bem passado.

INSERT INTO Imagens VALUES
 ('CINZA', X'89504e470d0a1a0a0000000d4948445200000078000000780802000000b606a185000000ac4944415478daedd0310100000c0220a31bdd16db031148391105a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a211fd6f8d7b64edf20662ef0000000049454e44ae426082'),
 ('VERDE', X'89504e470d0a1a0a0000000d4948445200000078000000780802000000b606a185000000b34944415478daedd0410d00000804a08b6308c31ad516fa612301a9690e448168d188162dda8268d188162dda8268d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1ff16a92d24583c17fc9b0000000049454e44ae426082'),
 ('VERMELHO', X'89504e470d0a1a0a0000000d4948445200000078000000780802000000b606a185000000b34944415478daedd0310d00000803b0c9997f15c8c2053c4daaa099960351205a34a2458bb6205a34a2458bb6205a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46f4bf058f0e89947a1d174f0000000049454e44ae426082'),
 ('LARANJA', X'89504e470d0a1a0a0000000d4948445200000078000000780802000000b606a185000000b34944415478daedd0410d00000804a00b616c739ac316fa612301992e0e448168d188162dda8268d188162dda8268d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1ff16e83bb67cd38593400000000049454e44ae426082'),
 ('AZUL', X'89504e470d0a1a0a0000000d4948445200000078000000780802000000b606a185000000b34944415478daedd0410d00000804a08b6330c31acb16fa612301a91e0e448168d188162dda8268d188162dda8268d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1ff163e9eb95769f291c50000000049454e44ae426082'),
 ('ROXO', X'89504e470d0a1a0a0000000d4948445200000078000000780802000000b606a185000000b34944415478daedd0410d00000804a00b6644e318d016fa612301e91a0e448168d188162dda8268d188162dda8268d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1ff164b4583de38b51c2d0000000049454e44ae426082'),
 ('CASTANHO', X'89504e470d0a1a0a0000000d4948445200000078000000780802000000b606a185000000b34944415478daedd0410d00000804a08b631ce318df16fa612301992e0e448168d188162dda8268d188162dda8268d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1ff164ceebf0de25c1e7d0000000049454e44ae426082'),
 ('AMARELO', X'89504e470d0a1a0a0000000d4948445200000078000000780802000000b606a185000000b44944415478daedd0410d00000804a08b63ff282631822df4c34602325d1c8802d1a2112d5ab405d1a2112d5ab405d1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2458b46b468448b168d68d188162d1ad1a2112d5a34a245235ab468448b46b468d188168d68d1a2112d1ad1a245235a34a2ff2d6668b0c63fb32a320000000049454e44ae426082');

INSERT INTO ParamGeral (NumRegisto, CasaDec, CasaDecPreco, CasaDecQuant, NomeEmpresa, ContribuinteEmpresa,
  MoradaEmpresa, LocalidadeEmpresa, CodPostEmpresa, CodPostEmpresaDesc, PaisEmpresa, CapitalSocial,
  RegistoComercial, Certificacao, LocalCarga, LocalDescarga, RodapeObserva, NomeEmpresaPrint)
VALUES (1, 2, 2, 0, 'Restaurante Exemplo, Lda', '500000000', 'Rua das Flores, 10', 'Lisboa', '1000-001',
  'Lisboa', 'PT', 5000, 'C.R.C. Lisboa', 'Emitido pelo serviço de demonstração', '', '', 'Obrigado pela visita',
  'Restaurante Exemplo');

INSERT INTO Senhas VALUES ('U01', 'ana123'), ('U02', 'bruno123');
INSERT INTO UtilConfGeral (Utilizador, Login, Caixa, VendaPronto, GuiaTransp, Precario, RestUsaFav, Pin) VALUES
 ('U01', 'Ana', '1', 'FS', 'CM', '1', 1, '1234'),
 ('U02', 'Bruno', '1', 'FS', 'CM', '1', 0, '');
UPDATE UtilConfGeral SET VerbaPad_FechaDoc = 0, VerbaPad_DelPro = 0 WHERE Utilizador = 'U02';

INSERT INTO TabGrupoCli (Codigo, Descricao) VALUES ('SAL', 'Sala'), ('ESP', 'Esplanada');
INSERT INTO TabFamCli (Codigo, Descricao) VALUES ('INT', 'Interior'), ('EXT', 'Exterior');
INSERT INTO Clientes (Codigo, Descricao, Grupo, Familia, Diversos, Pais) VALUES
 ('M01', 'Mesa 1', 'SAL', 'INT', '1', 'PT'), ('M02', 'Mesa 2', 'SAL', 'INT', '1', 'PT'),
 ('M11', 'Mesa 11', 'ESP', 'EXT', '1', 'PT'), ('M12', 'Mesa 12', 'ESP', 'EXT', '1', 'PT');
INSERT INTO Clientes (Codigo, Descricao, Diversos, Contribuinte, Morada, Local, CodPost, Pais, PagaComo,
  Telefone, Observa, SujeitoPassivo) VALUES
 ('C0001', 'Consumidor Final', '0', '999999990', '', '', '', 'PT', 'NUM', '', '', 0),
 ('C0002', 'Cliente Exemplo, Lda', '0', '123456789', 'Avenida Central, 5', 'Porto', '4000-001', 'PT', 'MUL',
  '220000000', 'Cliente habitual', 1);
INSERT INTO UtilConfGeralCliDiv (Utilizador, Cliente, Ordem) VALUES
 ('U01', 'M01', 1), ('U01', 'M02', 2), ('U01', 'M11', 3), ('U01', 'M12', 4),
 ('U02', 'M01', 1), ('U02', 'M02', 2), ('U02', 'M11', 3), ('U02', 'M12', 4);

INSERT INTO ImgAux (Chave) VALUES ('L'), ('O'), ('C'), ('PESQCLIENTES'), ('PRODIA'), ('PROFAV'), ('');

INSERT INTO ZonaCopa VALUES ('01', 'Cozinha');
INSERT INTO TabIva VALUES ('1', 23, ''), ('2', 13, ''), ('3', 6, '');
INSERT INTO TabGrupoPro (Codigo, Descricao) VALUES ('COM', 'Comidas'), ('BEB', 'Bebidas');
INSERT INTO TabFamPro (Codigo, Descricao) VALUES ('PRA', 'Pratos'), ('MEN', 'Menus'), ('REF', 'Refrigerantes');
INSERT INTO Produtos (Codigo, Descricao, Grupo, Familia, Rest_Ordena, PrecoVenda1, PrecoVenda2, IvaTabela, ZonaCopa) VALUES
 ('P001', 'Bitoque', 'COM', 'PRA', 1, 9.5, 10, '2', '01'),
 ('P002', 'Prego no pão', 'COM', 'PRA', 2, 4.5, 5, '2', '01'),
 ('M001', 'Menu do dia', 'COM', 'MEN', 3, 12, 13, '2', '01'),
 ('B001', 'Água 0,5L', 'BEB', 'REF', 1, 1.2, 1.5, '1', ''),
 ('B002', 'Refrigerante', 'BEB', 'REF', 2, 1.8, 2, '1', ''),
 ('O001', 'Sem sal', 'OBS', 'OBS', 1, 0, 0, '2', ''),
 ('O002', 'Bem passado', 'OBS', 'OBS', 2, 0, 0, '2', '');
INSERT INTO ProdutosFav (Produto, Ordem) VALUES ('P001', 1), ('B001', 2);
-- Menu do dia: escolher um prato (opção 2) e, se quiser, uma bebida (opção 3).
INSERT INTO Composicao (Produto, ProdutoComp, Quantidade, Preco, ProdutoCompOp, ProdutoCompAgrup) VALUES
 ('M001', 'P001', 1, 0, 2, 'Prato'), ('M001', 'P002', 1, 0, 2, 'Prato'),
 ('M001', 'B001', 1, 0, 3, 'Bebida'), ('M001', 'B002', 1, 0.5, 3, 'Bebida');
INSERT INTO HistoricoOBS (Codigo, Observa, Produto) VALUES ('H01', 'Sem sal', 'O001'), ('H02', 'Bem passado', 'O002');
INSERT INTO HistoricoOBSPro (Codigo, Produto) VALUES ('H02', 'P001');

INSERT INTO Config_POSProdutosGFS (Codigo, ChaveTab, ChaveCodigo) VALUES
 ('BAR', 'G', 'BEB'), ('BAR', 'F', 'REF'), ('BAR', 'S', '');
INSERT INTO Config_POSProdutosFAV (Codigo, Produto, Ordem) VALUES ('BAR', 'B001', 1);

INSERT INTO PagaComo (Codigo, Descricao) VALUES ('NUM', 'Numerário'), ('MUL', 'Multibanco');
INSERT INTO TabTipoMov (Codigo, Descricao, AfectaCaixa, Classifica) VALUES
 ('FS', 'Fatura Simplificada', 'R+', 'FS'), ('CM', 'Consulta de Mesa', '', 'CM');
INSERT INTO TabPais (Codigo, Descricao) VALUES ('PT', 'Portugal'), ('ES', 'Espanha');
INSERT INTO v_TabPostal (Codigo, Descricao) VALUES ('1000-001', 'Lisboa'), ('4000-001', 'Porto'),
 ('3000-001', 'Coimbra');
INSERT INTO Printers (MachineName, DefaultPrt, PrinterName) VALUES ('CAIXA', 1, 'Impressora Caixa'),
 ('COZINHA', 0, 'Impressora Cozinha');

-- Cada grupo e cada família de uma barra tem a sua cor (azul, roxo, castanho, cinzento); o amarelo é o
-- escolhido / premido em todos; verde, vermelho e laranja ficam para os estados da mesa L, O e C.
UPDATE UtilConfGeral SET Foto = (SELECT Img FROM Imagens WHERE Chave = 'CINZA'), FotoHi = (SELECT Img FROM Imagens WHERE Chave = 'AMARELO');
UPDATE TabGrupoCli SET Img = (SELECT Img FROM Imagens WHERE Chave = CASE TabGrupoCli.Codigo WHEN 'SAL' THEN 'AZUL'
  ELSE 'ROXO' END), ImgHi = (SELECT Img FROM Imagens WHERE Chave = 'AMARELO');
UPDATE TabFamCli SET Img = (SELECT Img FROM Imagens WHERE Chave = CASE TabFamCli.Codigo WHEN 'INT' THEN 'AZUL'
  ELSE 'ROXO' END), ImgHi = (SELECT Img FROM Imagens WHERE Chave = 'AMARELO');
UPDATE TabGrupoPro SET Img = (SELECT Img FROM Imagens WHERE Chave = CASE TabGrupoPro.Codigo WHEN 'COM' THEN 'AZUL'
  ELSE 'ROXO' END), ImgHi = (SELECT Img FROM Imagens WHERE Chave = 'AMARELO');
UPDATE TabFamPro SET Img = (SELECT Img FROM Imagens WHERE Chave = CASE TabFamPro.Codigo WHEN 'PRA' THEN 'AZUL'
  WHEN 'MEN' THEN 'ROXO' ELSE 'CASTANHO' END), ImgHi = (SELECT Img FROM Imagens WHERE Chave = 'AMARELO');
UPDATE Produtos SET LvwImg = (SELECT Img FROM Imagens WHERE Chave = 'CINZA'), LvwImgHi = (SELECT Img FROM Imagens WHERE Chave = 'AMARELO'),
  Foto = (SELECT Img FROM Imagens WHERE Chave = 'CINZA');
UPDATE ImgAux SET Img = (SELECT Img FROM Imagens WHERE Chave = CASE ImgAux.Chave WHEN 'L' THEN 'VERDE'
  WHEN 'O' THEN 'VERMELHO' WHEN 'C' THEN 'LARANJA' WHEN 'PROFAV' THEN 'CASTANHO' ELSE 'CINZA' END), ImgHi = (SELECT Img FROM Imagens WHERE Chave = 'AMARELO');
