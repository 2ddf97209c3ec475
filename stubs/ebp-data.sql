-- The EBP stand-in's rows for the start (scripts/start): the reps and their clients.
INSERT INTO Colleague (Id, Contact_Fax) VALUES ('COL1', 'AB'), ('COL2', 'CD');
INSERT INTO Customer (Id, Name, MainDeliveryAddress_Address1, MainDeliveryAddress_Address2, MainDeliveryAddress_ZipCode,
        MainDeliveryAddress_City, MainInvoicingContact_Email, MainInvoicingContact_CellPhone, CurrentAmount, ColleagueId)
    VALUES ('CLI001', 'Cabinet Martin', '12 rue des Lilas', '', '69003', 'Lyon', 'martin@client.example', '0601020304', 1250.00, 'COL1'),
           ('CLI002', 'Clinique du Parc', '4 avenue du Parc', 'Bâtiment B', '38000', 'Grenoble', '', '', 0, 'COL2');
