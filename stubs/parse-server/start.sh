#!/bin/sh
# Starts the local Parse stand-in: a private PostgreSQL 15 cluster on 127.0.0.1:$PG_PORT
# (data in data/pg) and node index.js on http://localhost:1337/parse (log data/server.log).
# Returns once /parse/health answers; does nothing if the server is already healthy.
set -e
cd "$(dirname "$0")"
DIR=$(pwd)
PG_PORT=${PG_PORT:-5433}
PGBIN=/usr/lib/postgresql/15/bin
HEALTH=http://localhost:1337/parse/health
export PG_PORT

if curl -sf "$HEALTH" >/dev/null 2>&1; then echo "Parse stand-in already running"; exit 0; fi

[ -d node_modules ] || npm ci --no-audit --no-fund

mkdir -p data
if [ ! -f data/pg/PG_VERSION ]; then
  install -d -o postgres -g postgres -m 700 data/pg
  runuser -u postgres -- "$PGBIN/initdb" -D "$DIR/data/pg" -U postgres --auth=trust >/dev/null
fi
install -d -o postgres -g postgres data/pglog
if ! runuser -u postgres -- "$PGBIN/pg_ctl" -D "$DIR/data/pg" status >/dev/null 2>&1; then
  runuser -u postgres -- "$PGBIN/pg_ctl" -D "$DIR/data/pg" -w -l "$DIR/data/pglog/postgres.log" \
    -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -c unix_socket_directories=''" start >/dev/null
fi
PSQL="$PGBIN/psql -h 127.0.0.1 -p $PG_PORT -U postgres -tA"
$PSQL -c "select 1 from pg_database where datname='parse'" | grep -q 1 ||
  $PSQL -c "create database parse" >/dev/null

if ! { [ -f data/server.pid ] && kill -0 "$(cat data/server.pid)" 2>/dev/null; }; then
  nohup node index.js >>data/server.log 2>&1 &
  echo $! >data/server.pid
fi
i=0
until curl -sf "$HEALTH" >/dev/null 2>&1; do
  i=$((i + 1))
  if [ $i -ge 60 ] || ! kill -0 "$(cat data/server.pid)" 2>/dev/null; then
    echo "Parse stand-in failed to start; see $DIR/data/server.log" >&2
    tail -20 data/server.log >&2
    exit 1
  fi
  sleep 1
done
echo "Parse stand-in running at http://localhost:1337/parse (PostgreSQL on 127.0.0.1:$PG_PORT)"
