#!/usr/bin/env bash
# Run by Maven before the tests: installs, starts and seeds the local backend unless one already
# answers, and stops what it started when the Maven process that ran this script ends (also on failure).
set -euo pipefail
cd "$(dirname "$0")"
maven_pid=$PPID
if curl -fs http://127.0.0.1:1337/parse/health >/dev/null 2>&1; then
  echo "backend already running"; exit 0
fi
./setup.sh >/dev/null
./stop.sh
./start.sh
setsid bash -c "while kill -0 $maven_pid 2>/dev/null; do sleep 1; done; ./stop.sh" \
  </dev/null >/dev/null 2>&1 &
