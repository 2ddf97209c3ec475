-- The EBP stand-in's rows for the start (scripts/start): the reps AB and CD, their clients, an
-- invoice and a credit note, an order to deliver, and the stock of their cars.
INSERT INTO Colleague (Id, Contact_Fax) VALUES ('COL1', 'AB'), ('COL2', 'CD');
INSERT INTO Customer (Id, Name, MainDeliveryAddress_Address1, MainDeliveryAddress_Address2, MainDeliveryAddress_ZipCode,
        MainDeliveryAddress_City, MainInvoicingContact_Email, MainInvoicingContact_CellPhone, CurrentAmount, ColleagueId)
    VALUES ('CLI001', 'Cabinet Martin', '12 rue des Lilas', '', '69003', 'Lyon', 'martin@client.example', '0601020304', 1250.00, 'COL1'),
           ('CLI002', 'Clinique du Parc', '4 avenue du Parc', 'Bâtiment B', '38000', 'Grenoble', '', '', 0, 'COL2');
INSERT INTO SaleDocument (Id, DocumentType, DocumentNumber, DocumentDate, DeliveryDate, DeliveryState, CustomerId, CustomerName,
        AmountVatExcluded, AmountVatIncluded, RemainingAmountToDeliverVatExcluded, RemainingAmountToDeliver,
        CommitmentsBalanceDue, NotesClear, ColleagueId)
    VALUES ('D1', 2, 'FA00012', getdate() - 45, getdate() - 45, 2, 'CLI001', 'Cabinet Martin', 1041.67, 1250.00, 0, 0, 1250.00, '', 'COL1'),
           ('D2', 3, 'AV00003', getdate() - 400, getdate() - 400, 2, 'CLI001', 'Cabinet Martin', -75.00, -90.00, 0, 0, 0, 'sonde défectueuse', 'COL1'),
           ('D3', 8, 'CC00007', getdate() - 3, getdate() + 7, 0, 'CLI002', 'Clinique du Parc', 375.00, 450.00, 375.00, 450.00, 0, '', 'COL2');
INSERT INTO SaleDocumentLine (DocumentId, ItemId, DescriptionClear, RealQuantity, SalePriceVatIncluded, UnitDiscountRate,
        NetAmountVatIncluded, DeliveryState)
    VALUES ('D1', 'SA', 'Sonde A', 5, 270.00, 7.41, 1250.00, 0),
           ('D2', 'SB', 'Sonde B', -2, 45.00, 0, -90.00, 0),
           ('D3', 'SB', 'Sonde B', 10, 45.00, 0, 450.00, 0);
INSERT INTO Item (Id, Caption) VALUES ('SA', 'Sonde A'), ('SB', 'Sonde B');
INSERT INTO Storehouse (Id, Caption) VALUES ('W1', 'AB voiture'), ('W2', 'CD voiture');
INSERT INTO StockItem (ItemId, StorehouseId, RealStock) VALUES ('SA', 'W1', 3), ('SB', 'W1', 6), ('SB', 'W2', 2);
