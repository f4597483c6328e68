#!/usr/bin/env bash
# Stops the parse-server and PostgreSQL processes that start.sh recorded in its pid files.
set -euo pipefail
RUN="${PARSE_STUB_RUN:-/tmp/princessy-parse}"
stop_pid() { # pidfile signal expected-command
  [ -e "$1" ] || return 0
  local pid; pid="$(cat "$1")"
  if [ "$(cat /proc/"$pid"/comm 2>/dev/null)" = "$3" ]; then
    kill -"$2" "$pid"
    for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  fi
  rm -f "$1"
}
stop_pid "$RUN/node.pid" TERM node
stop_pid "$RUN/postgres.pid" INT postgres
