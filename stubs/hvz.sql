-- Stand-in der HVZ-Datenbank (Oracle, hier nicht zu haben): die Tabellen, die waterstrider
-- in der HVZ liest und markiert, in einer zweiten PostgreSQL-Datenbank. Zeiten in MEZ (GMT+1).

CREATE TABLE IF NOT EXISTS his_komponente (
    mr_id bigint PRIMARY KEY,
    mk_mst bigint NOT NULL,
    mk_par integer,
    mk_typ integer,
    mk_ro_1 integer,
    mk_ro_2 integer,
    mk_ro_3 integer,
    in_db integer
);

CREATE TABLE IF NOT EXISTS hdb_messwert (mr_id bigint NOT NULL, mr_datzeit timestamp NOT NULL, mr_mw double precision, mr_pv integer);

CREATE TABLE IF NOT EXISTS his_notiz (id bigint NOT NULL, von timestamp, bis timestamp, text text);

CREATE SCHEMA IF NOT EXISTS hvzdb;
CREATE TABLE IF NOT EXISTS hvzdb.messwert_info_ext (mr_id bigint NOT NULL, mr_von timestamp NOT NULL, mr_bis timestamp NOT NULL, mr_messdatflag integer NOT NULL DEFAULT 0);

-- Oracles Sicht auf das eigene Konto, aus der PasswordExpiration den Ablauf des Passworts liest
CREATE TABLE IF NOT EXISTS user_users (username text NOT NULL, expiry_date timestamp);
