#!/usr/bin/env bash
# Starts a private PostgreSQL cluster and parse-server on 127.0.0.1:1337/parse, then seeds it.
set -euo pipefail
cd "$(dirname "$0")"
RUN="${PARSE_STUB_RUN:-/tmp/princessy-parse}"
PGBIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"
PGPORT=5433
if [ -e "$RUN/node.pid" ] || [ -e "$RUN/postgres.pid" ]; then
  echo "already started (pid files in $RUN); run stop.sh first" >&2; exit 1
fi
rm -rf "$RUN" && mkdir -p "$RUN/pgdata" && chown -R postgres "$RUN"
runuser -u postgres -- "$PGBIN/initdb" -D "$RUN/pgdata" -U postgres --auth=trust >"$RUN/initdb.log"
runuser -u postgres -- "$PGBIN/pg_ctl" -D "$RUN/pgdata" -l "$RUN/postgres.log" -w \
  -o "-p $PGPORT -k $RUN -c listen_addresses=127.0.0.1" start >/dev/null
head -1 "$RUN/pgdata/postmaster.pid" >"$RUN/postgres.pid"
until "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PGPORT"; do sleep 0.5; done
"$PGBIN/createdb" -h 127.0.0.1 -p "$PGPORT" -U postgres parse
node node_modules/parse-server/bin/parse-server config.json >"$RUN/parse-server.log" 2>&1 &
echo $! >"$RUN/node.pid"
for _ in $(seq 120); do
  curl -fs http://127.0.0.1:1337/parse/health >/dev/null && break
  kill -0 "$(cat "$RUN/node.pid")" 2>/dev/null || { cat "$RUN/parse-server.log" >&2; exit 1; }
  sleep 0.5
done
curl -fs http://127.0.0.1:1337/parse/health >/dev/null
node seed.js
echo "parse-server up at http://127.0.0.1:1337/parse (pids in $RUN)"
