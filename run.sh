#!/usr/bin/env bash
# Starts the game as its users run it: builds the MIDlet, starts the portal stand-in (stubs/), then
# MicroEmulator's window on the JAD, with the stand-in as the emulator's HTTP proxy. The stand-in
# stops when the emulator closes. PORTAL_PORT sets the stand-in's port (default 18080).
# "./run.sh example" starts the portal framework's example (examples/) the same way.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORTAL_PORT:-18080}

mvn -B -q -Dstyle.color=never package -DskipTests
cp=$(mktemp)
if [ "${1:-}" = example ]; then
    mvn -B -q -Dstyle.color=never dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cp"
    classes=target/classes:target/test-classes:$(cat "$cp")
    set -- --usesystemclassloader --propertiesjad examples/PortalExample.jad PortalExample
else
    mvn -B -q -Dstyle.color=never dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cp" \
        -Dmdep.excludeArtifactIds=bcprov-jdk18on,junit,hamcrest-core
    classes=$(cat "$cp")
    set -- target/Sudoku.jad
fi

java stubs/PortalStandIn.java "$port" &
standin=$!
trap 'kill $standin; rm -f "$cp"' EXIT
until (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do kill -0 $standin; sleep 0.2; done

java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$classes" org.microemu.app.Main "$@"
