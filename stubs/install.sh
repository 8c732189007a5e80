#!/usr/bin/env bash
# Stands in for nothing: installs what the local servers need on a fresh Debian machine
# (PostgreSQL from apt when no postgres binary is found; the npm packages from package-lock.json).
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v initdb >/dev/null 2>&1 && ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  echo "install.sh: installing postgresql from apt" >&2
  SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO="sudo"
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq postgresql >/dev/null
fi
if [ ! -d node_modules/parse-server ] || [ package-lock.json -nt node_modules/.package-lock.json ]; then
  echo "install.sh: npm ci" >&2
  npm ci --no-audit --no-fund --loglevel=error >&2
fi
