#!/usr/bin/env bash
# Stands in for the app's hosted servers: starts, from a fresh seed, a PostgreSQL cluster in a temp
# dir, the Parse Server backend (parse-server.js, http://127.0.0.1:$PARSE_PORT/parse) and the VK API
# replacement (vk-server.js, http://127.0.0.1:$VK_PORT/method/), waits until both answer, writes
# their PIDs under stubs/run/ and exits 0. A second call restarts everything from the seed.
# Env: PARSE_PORT (1337), VK_PORT (1338).
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
RUN="$DIR/run"
PARSE_PORT="${PARSE_PORT:-1337}"
VK_PORT="${VK_PORT:-1338}"

bash "$DIR/stop.sh" >/dev/null 2>&1 || true
bash "$DIR/install.sh"
trap 'echo "start.sh: failed; stopping what was started" >&2; bash "$DIR/stop.sh"' ERR
mkdir -p "$RUN"
rm -f "$RUN"/*.log "$RUN"/pushes.jsonl "$RUN"/parse.ready

PGBIN="$(dirname "$(command -v initdb 2>/dev/null || ls -d /usr/lib/postgresql/*/bin/initdb | sort -V | tail -1)")"
up() { node -e "fetch(process.argv[1]).then((r) => process.exit(r.ok ? 0 : 1), () => process.exit(1))" "$1"; }
port_busy() { (echo >"/dev/tcp/127.0.0.1/$1") >/dev/null 2>&1; }
for p in "$PARSE_PORT" "$VK_PORT"; do
  if port_busy "$p"; then echo "start.sh: port $p is already in use" >&2; exit 1; fi
done
PGPORT="$(node -e "const s=require('net').createServer();s.listen(0,'127.0.0.1',()=>{console.log(s.address().port);s.close()})")"

# postgres refuses to run as root: run it as the postgres user (or a dedicated one).
AS=()
if [ "$(id -u)" -eq 0 ]; then
  PGUSER_OS=postgres
  id "$PGUSER_OS" >/dev/null 2>&1 || { PGUSER_OS=dating-pg; id "$PGUSER_OS" >/dev/null 2>&1 || useradd -r -M -s /usr/sbin/nologin "$PGUSER_OS"; }
  AS=(runuser -u "$PGUSER_OS" --)
fi
PGDATA="$(mktemp -d /tmp/dating-pg.XXXXXX)"
echo "$PGDATA" >"$RUN/pgdata"
[ "$(id -u)" -eq 0 ] && chown "$PGUSER_OS" "$PGDATA"
chmod 700 "$PGDATA"
"${AS[@]}" "$PGBIN/initdb" -D "$PGDATA/data" -U postgres -A trust -E UTF8 --no-sync >"$RUN/initdb.log" 2>&1
"${AS[@]}" "$PGBIN/pg_ctl" -D "$PGDATA/data" -l "$PGDATA/postgres.log" -w -t 60 \
  -o "-p $PGPORT -h 127.0.0.1 -k $PGDATA -c fsync=off" start >/dev/null
echo "$PGPORT" >"$RUN/pgport"

cd "$DIR"
VK_PORT="$VK_PORT" nohup node vk-server.js >"$RUN/vk.log" 2>&1 &
echo $! >"$RUN/vk.pid"
for _ in $(seq 1 100); do up "http://127.0.0.1:$VK_PORT/health" && break; sleep 0.1; done
up "http://127.0.0.1:$VK_PORT/health" || { echo "start.sh: VK server did not start, see $RUN/vk.log" >&2; bash "$DIR/stop.sh"; exit 1; }

PARSE_PORT="$PARSE_PORT" DATABASE_URI="postgres://postgres@127.0.0.1:$PGPORT/postgres" \
  VK_API_URL="http://127.0.0.1:$VK_PORT/method/" PUSH_LOG="$RUN/pushes.jsonl" \
  nohup node parse-server.js >"$RUN/parse.log" 2>&1 &
echo $! >"$RUN/parse.pid"
for _ in $(seq 1 600); do
  [ -f "$RUN/parse.ready" ] && break
  kill -0 "$(cat "$RUN/parse.pid")" 2>/dev/null || break
  sleep 0.1
done
if [ ! -f "$RUN/parse.ready" ] || ! up "http://127.0.0.1:$PARSE_PORT/parse/health"; then
  echo "start.sh: Parse Server did not start, see $RUN/parse.log" >&2; tail -20 "$RUN/parse.log" >&2; bash "$DIR/stop.sh"; exit 1
fi
echo "Parse Server: http://127.0.0.1:$PARSE_PORT/parse   VK API: http://127.0.0.1:$VK_PORT/method/   PostgreSQL: 127.0.0.1:$PGPORT"
