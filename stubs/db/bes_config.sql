-- Stand-in for the mail gateway server's configuration database: the two tables that
-- DBQueryModule's default query reads, in the schema named by the besadminuser setting
-- (besadmin here), with a few devices. PINs are hex; one is empty and one is not hex.
CREATE SCHEMA besadmin;

CREATE TABLE besadmin.userconfig (
    id          INTEGER PRIMARY KEY,
    DisplayName VARCHAR(64),
    PIN         VARCHAR(16)
);

CREATE TABLE besadmin.SyncDeviceMgmtSummary (
    UserConfigId INTEGER REFERENCES besadmin.userconfig (id),
    PhoneNumber  VARCHAR(32),
    modelname    VARCHAR(32),
    HomeNetwork  VARCHAR(64)
);

INSERT INTO besadmin.userconfig (id, DisplayName, PIN) VALUES
    (1, 'Ann Smith', '2A3B4C5D'),
    (2, 'Bob Jones', '1000ABCD'),
    (3, 'Cat Brown', ''),
    (4, 'Dan Green', 'NOTAPIN');

INSERT INTO besadmin.SyncDeviceMgmtSummary (UserConfigId, PhoneNumber, modelname, HomeNetwork) VALUES
    (1, '5550101', '8700g', 'Network A'),
    (2, '5550102', '8800', 'Network B'),
    (3, '5550103', '8100', 'Network A'),
    (4, '5550104', '8300', 'Network C');
