#!/usr/bin/env bash
# Starts the server replacement (stubs/server) on 127.0.0.1, then the app under Robolectric
# (AppStart), which reads COMMANDS until `quit`. The device's storage and the server's data stay
# in device/ between runs.  Usage: bash start.sh COMMANDS [PORT]
set -euo pipefail
cd "$(dirname "$0")"
commands=$(realpath "$1"); port=${2:-8080}
mkdir -p device
[ -d device/server ] || cp -r stubs/server/data device/server
java stubs/server/LectureServer.java "$port" device/server > device/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do (echo > /dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.commands="$commands" -Dstart.url="http://127.0.0.1:$port" -Dstart.state="$PWD/device/app"
