#!/usr/bin/env bash
# Installiert PostgreSQL aus den Paketen von Debian, wo es fehlt, startet es und legt die Rolle waterstrider
# sowie die Datenbanken pegeldaten (Ziel) und hvz (Stand-in der HVZ, siehe stubs/) mit ihren Schemata an.
# Darf auf einer Maschine, auf der es schon lief, wieder laufen.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || ! command -v pg_ctlcluster >/dev/null; then
   apt-get update
   DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
version=$(basename "$(dirname "$(dirname "$(ls /usr/lib/postgresql/*/bin/postgres | sort -V | tail -n 1)")")")
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start

als_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(als_postgres -c "SELECT 1 FROM pg_roles WHERE rolname='waterstrider'")" = 1 ] \
   || als_postgres -c "CREATE ROLE waterstrider LOGIN PASSWORD 'waterstrider'"
for datenbank in pegeldaten hvz; do
   [ "$(als_postgres -c "SELECT 1 FROM pg_database WHERE datname='$datenbank'")" = 1 ] \
      || als_postgres -c "CREATE DATABASE $datenbank OWNER waterstrider"
done

export PGPASSWORD=waterstrider PGOPTIONS="-c client_min_messages=warning"
psql -v ON_ERROR_STOP=1 -q -h localhost -U waterstrider -d pegeldaten -f src/main/resources/pegeldaten.sql
psql -v ON_ERROR_STOP=1 -q -h localhost -U waterstrider -d hvz -f stubs/hvz.sql
