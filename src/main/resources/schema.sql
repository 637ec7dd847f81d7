-- The program's own tables that its native SQL names, beside the data-model framework's: the
-- start applies this script after the framework's own, and every statement leaves an existing
-- table as it is, but for the received_barcodes table of earlier starts, which the view replaces.
-- received_barcodes: the labels received, as the duplicate check stores them (the values of its
-- BarcodeReceived events).
DO $$ BEGIN DROP TABLE IF EXISTS received_barcodes; EXCEPTION WHEN wrong_object_type THEN NULL; END $$;
CREATE OR REPLACE VIEW received_barcodes AS
    SELECT x.value, x.warehousecreatedtimestamp AS receivedtimestamp
    FROM event.eventxeventtype x JOIN event.eventtype t ON t.eventtypeid = x.eventtypeid
    WHERE t.eventtypedesc = 'BarcodeReceived';
CREATE TABLE IF NOT EXISTS scanners (com_port integer PRIMARY KEY, connected boolean NOT NULL DEFAULT false);
CREATE SCHEMA IF NOT EXISTS warehouse;
CREATE TABLE IF NOT EXISTS warehouse.packingsession (packingsessionid uuid PRIMARY KEY, bonusconfigured boolean NOT NULL DEFAULT false);
