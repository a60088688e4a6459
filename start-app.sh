#!/usr/bin/env bash
# Starts the app in Robolectric against the local Parse Server (started here, stopped after) and
# prints the screen it lands on.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/parse-server/start.sh
trap 'bash stubs/parse-server/stop.sh' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
