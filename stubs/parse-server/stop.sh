#!/bin/sh
# Stops the local Parse stand-in (node index.js) and its PostgreSQL cluster; fine if already stopped.
cd "$(dirname "$0")" || exit 0
if [ -f data/server.pid ]; then
  pid=$(cat data/server.pid)
  kill "$pid" 2>/dev/null
  i=0
  while kill -0 "$pid" 2>/dev/null && [ $i -lt 20 ]; do sleep 0.5; i=$((i + 1)); done
  kill -9 "$pid" 2>/dev/null
  rm -f data/server.pid
fi
if [ -f data/pg/postmaster.pid ]; then
  runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$(pwd)/data/pg" -m fast -w stop >/dev/null 2>&1
fi
echo "Parse stand-in stopped"
exit 0
