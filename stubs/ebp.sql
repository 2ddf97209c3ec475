-- STAND-IN for the EBP accounting package's SQL Server: its tables, with only the columns that
-- data/SQLEBP.java uses, for an H2 database in MSSQLServer mode (stubs/java/.../EbpStandIn.java).

CREATE TABLE Colleague (
    Id VARCHAR(20) PRIMARY KEY,
    Contact_Fax VARCHAR(20)
);

CREATE TABLE Customer (
    Id VARCHAR(20) PRIMARY KEY,
    Name VARCHAR(60) NOT NULL,
    MainDeliveryAddress_Address1 VARCHAR(60),
    MainDeliveryAddress_Address2 VARCHAR(60),
    MainDeliveryAddress_ZipCode VARCHAR(10),
    MainDeliveryAddress_City VARCHAR(40),
    MainInvoicingContact_Email VARCHAR(60),
    MainInvoicingContact_CellPhone VARCHAR(20),
    CurrentAmount DECIMAL(12, 2),
    ColleagueId VARCHAR(20)
);

CREATE TABLE SaleDocument (
    Id VARCHAR(40) PRIMARY KEY,
    DocumentType INT NOT NULL,
    DocumentNumber VARCHAR(20),
    DocumentDate DATETIME,
    DeliveryDate DATETIME,
    DeliveryState INT,
    CustomerId VARCHAR(20),
    CustomerName VARCHAR(60),
    AmountVatExcluded DECIMAL(12, 2),
    AmountVatIncluded DECIMAL(12, 2),
    RemainingAmountToDeliverVatExcluded DECIMAL(12, 2),
    RemainingAmountToDeliver DECIMAL(12, 2),
    CommitmentsBalanceDue DECIMAL(12, 2),
    NotesClear VARCHAR(200),
    ColleagueId VARCHAR(20)
);

CREATE TABLE SaleDocumentLine (
    DocumentId VARCHAR(40) NOT NULL,
    ItemId VARCHAR(20),
    DescriptionClear VARCHAR(200),
    RealQuantity DECIMAL(12, 2),
    SalePriceVatIncluded DECIMAL(12, 2),
    UnitDiscountRate DECIMAL(5, 2),
    NetAmountVatIncluded DECIMAL(12, 2),
    DeliveryState INT
);

CREATE TABLE Item (
    Id VARCHAR(20) PRIMARY KEY,
    Caption VARCHAR(100)
);

CREATE TABLE Storehouse (
    Id VARCHAR(20) PRIMARY KEY,
    Caption VARCHAR(60)
);

CREATE TABLE StockItem (
    ItemId VARCHAR(20) NOT NULL,
    StorehouseId VARCHAR(20) NOT NULL,
    RealStock DECIMAL(12, 2)
);
