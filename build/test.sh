#!/usr/bin/env bash
# Builds the app and runs every test under Robolectric against the replacement portal server,
# which it starts first and stops afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/portal-server/run.sh --background
trap 'bash stubs/portal-server/run.sh --stop' EXIT
mvn -B test "$@"
