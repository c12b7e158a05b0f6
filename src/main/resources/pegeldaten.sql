-- Pegeldaten (PostgreSQL): die Tabellen, die waterstrider liest und schreibt. Zeiten in MEZ (GMT+1).

CREATE TABLE IF NOT EXISTS station_imports (
    messtellen_nr bigint NOT NULL,
    hvzdb integer,
    temp_id bigint,
    minuten_raster integer NOT NULL DEFAULT 15,
    mittelwert_speicherung_quelle integer NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS w_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_redundanzsystem (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_max_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_max_redundanz (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_system_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_system_redundanz (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_hand_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_hand_redundanz (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_abstich_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_abstich_redundanz (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_abstich_min_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_abstich_min_redundanz (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_abstich_system_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_abstich_system_redundanz (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_abstich_hand_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS w_abstich_hand_redundanz (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision, status integer);
CREATE TABLE IF NOT EXISTS q_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, q double precision, status integer);
CREATE TABLE IF NOT EXISTS q_redundanz (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, q double precision, status integer);
CREATE TABLE IF NOT EXISTS q_max_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, q double precision, status integer);
CREATE TABLE IF NOT EXISTS q_max_redundanz (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, q double precision, status integer);
CREATE TABLE IF NOT EXISTS q_system_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, q double precision, status integer);
CREATE TABLE IF NOT EXISTS q_hand_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, q double precision, status integer);
CREATE TABLE IF NOT EXISTS z_pegelnotiz_haupt (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, notiz integer, notiztext text, status integer);
CREATE TABLE IF NOT EXISTS z_pegelnotiz_redundanz (messtellen_nr bigint NOT NULL, zeit timestamp NOT NULL, notiz integer, notiztext text, status integer);

-- 'Weitere Ganglinien' der Hilfssysteme
CREATE TABLE IF NOT EXISTS w_temp_reihen_definition (id bigserial PRIMARY KEY, messtellen_nr bigint NOT NULL, name text);
CREATE TABLE IF NOT EXISTS q_temp_reihen_definition (id bigserial PRIMARY KEY, messtellen_nr bigint NOT NULL, name text);
CREATE TABLE IF NOT EXISTS w_temp_reihen (reihen_nr bigint NOT NULL, zeit timestamp NOT NULL, w double precision);
CREATE TABLE IF NOT EXISTS q_temp_reihen (reihen_nr bigint NOT NULL, zeit timestamp NOT NULL, q double precision);

-- Auflösungen je Messstelle und Zeitraum (von inklusive, bis exklusive, offen wo NULL)
CREATE TABLE IF NOT EXISTS aufloesungen (messtellen_nr bigint NOT NULL, von timestamp, bis timestamp, raster_minuten integer NOT NULL);

-- Formelzeiträume verketteter Messstellen (scheitel NULL: die Messstelle selbst)
CREATE TABLE IF NOT EXISTS q_verkettung (messtellen_nr bigint NOT NULL, von timestamp, bis timestamp, formel text NOT NULL, faktor double precision, scheitel bigint);
