#!/usr/bin/env bash
# Stands in for nothing: stops what start.sh started (by the PIDs it wrote under stubs/run/)
# and removes the temporary PostgreSQL cluster.
DIR="$(cd "$(dirname "$0")" && pwd)"
RUN="$DIR/run"
for name in parse vk; do
  f="$RUN/$name.pid"
  [ -f "$f" ] || continue
  pid="$(cat "$f")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid" 2>/dev/null
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -9 "$pid" 2>/dev/null || true
  fi
  rm -f "$f"
done
if [ -f "$RUN/pgdata" ]; then
  PGDATA="$(cat "$RUN/pgdata")"
  if [ -f "$PGDATA/data/postmaster.pid" ]; then
    pid="$(head -1 "$PGDATA/data/postmaster.pid")"
    kill -INT "$pid" 2>/dev/null
    for _ in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  fi
  case "$PGDATA" in /tmp/dating-pg.*) rm -rf "$PGDATA" ;; esac
  rm -f "$RUN/pgdata" "$RUN/pgport"
fi
rm -f "$RUN/parse.ready"
exit 0
