#!/usr/bin/env bash
# Installs what the local Parse backend needs: PostgreSQL (Debian), Node/npm, and parse-server (npm ci).
set -euo pipefail
cd "$(dirname "$0")"
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if ! command -v npm >/dev/null; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y nodejs npm
fi
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
