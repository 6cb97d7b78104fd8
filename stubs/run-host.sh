#!/usr/bin/env bash
# Starts the stub server on port 80, runs one example host app under Robolectric against it, and
# stops the server. Usage: bash stubs/run-host.sh examples/statistics-host
set -euo pipefail
cd "$(dirname "$0")/.."
host=${1:-examples/statistics-host}
mkdir -p /system/bin
install -m 755 stubs/bin/ping /system/bin/ping
mvn -q -DskipTests install
java -cp stubs/target/classes stubs.StubServer 80 stubs/config stubs/target/stub-tls.p12 &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -q -pl "$host" test -Dtest=HostRun -Dsurefire.failIfNoSpecifiedTests=false
