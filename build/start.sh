#!/usr/bin/env bash
# Starts the app the way its users do: the replacement portal server, then the launcher activity
# from the manifest under Robolectric (the app's host here), printing what the screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/portal-server/run.sh --background
trap 'bash stubs/portal-server/run.sh --stop' EXIT
mvn -B -q test-compile surefire:test -Dtest=LaunchScreen -DfailIfNoTests=false -Dsurefire.failIfNoSpecifiedTests=false \
    -DtrimStackTrace=false -Dsurefire.useFile=false
