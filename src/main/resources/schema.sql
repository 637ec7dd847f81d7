-- The program's own tables that its native SQL names, beside the data-model framework's: the
-- start applies this script after the framework's own, and every statement leaves an existing
-- table as it is.
CREATE TABLE IF NOT EXISTS received_barcodes (value text NOT NULL, receivedtimestamp timestamptz NOT NULL DEFAULT now());
CREATE INDEX IF NOT EXISTS received_barcodes_value ON received_barcodes (value);
CREATE TABLE IF NOT EXISTS scanners (com_port integer PRIMARY KEY, connected boolean NOT NULL DEFAULT false);
CREATE SCHEMA IF NOT EXISTS warehouse;
CREATE TABLE IF NOT EXISTS warehouse.packingsession (packingsessionid uuid PRIMARY KEY, bonusconfigured boolean NOT NULL DEFAULT false);
