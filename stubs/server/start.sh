#!/usr/bin/env bash
# Starts the app's backend on this machine, and may be run again at any time:
# PostgreSQL 15 with PostGIS (role and database "ag", password "ag"), then Parse Server (index.js)
# in the background on 127.0.0.1:1337, logging to server.log. Returns once the server answers and
# the seed data (the lobby group) is there.
set -euo pipefail
cd "$(dirname "$0")"

as_postgres() {
	if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else (cd / && sudo -u postgres "$@"); fi
}
as_root() {
	if [ "$(id -u)" = 0 ]; then "$@"; else sudo "$@"; fi
}
sql() { as_postgres psql -v ON_ERROR_STOP=1 -qtA "$@"; }

# PostgreSQL
cluster_status() { pg_lsclusters -h | awk '$1 == "15" && $2 == "main" { print $4 }'; }
[ -n "$(cluster_status)" ] || as_root pg_createcluster 15 main
case "$(cluster_status)" in online*) ;; *) as_root pg_ctlcluster 15 main start ;; esac
for _ in $(seq 1 30); do sql -c 'SELECT 1' >/dev/null 2>&1 && break; sleep 1; done
[ "$(sql -c "SELECT 1 FROM pg_roles WHERE rolname = 'ag'")" = 1 ] || sql -c "CREATE ROLE ag LOGIN PASSWORD 'ag'"
[ "$(sql -c "SELECT 1 FROM pg_database WHERE datname = 'ag'")" = 1 ] || sql -c "CREATE DATABASE ag OWNER ag"
sql -d ag -c 'SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis'

# Parse Server
health() { curl -sf http://127.0.0.1:1337/parse/health 2>/dev/null | grep -q '"ok"'; }
lobby() {
	curl -sf -H 'X-Parse-Application-Id: agAppId' -H 'X-Parse-Master-Key: agMasterKey' \
		http://127.0.0.1:1337/parse/classes/Groups/tyhlO1qDSS >/dev/null 2>&1
}
if ! health; then
	[ -d node_modules ] || npm ci --no-audit --no-fund
	setsid nohup node index.js >>server.log 2>&1 </dev/null &
fi
for _ in $(seq 1 90); do
	if health && lobby; then
		echo "Parse Server is up at http://127.0.0.1:1337/parse (log: $(pwd)/server.log)"
		exit 0
	fi
	sleep 1
done
echo "Parse Server did not come up; see $(pwd)/server.log" >&2
tail -n 30 server.log >&2 || true
exit 1
