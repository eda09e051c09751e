#!/bin/bash
# Installs PostgreSQL where it is missing, starts it, gives user postgres a password for TCP on
# 127.0.0.1:5432, creates the database eproject and loads db/schema.sql into it (anew each time).
set -e
cd "$(dirname "$0")/.."
if ! command -v pg_ctlcluster >/dev/null 2>&1; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$ver  *main " || pg_createcluster "$ver" main
pg_ctlcluster "$ver" main status >/dev/null 2>&1 || pg_ctlcluster --skip-systemctl-redirect "$ver" main start
run() { su postgres -c "$1"; }
run "psql -q -c \"ALTER USER postgres PASSWORD 'postgres'\""
run "psql -tAc \"SELECT 1 FROM pg_database WHERE datname = 'eproject'\"" | grep -q 1 || run "createdb eproject"
run "psql -q -v ON_ERROR_STOP=1 -d eproject" < db/schema.sql
