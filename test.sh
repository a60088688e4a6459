#!/usr/bin/env bash
# Builds the app and runs every test under Robolectric against the local Parse Server, which it
# starts first (with its PostgreSQL) and stops after.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/parse-server/start.sh
trap 'bash stubs/parse-server/stop.sh' EXIT
mvn -B test "$@"
