#!/bin/sh
# Builds the plugin jar and the proxy stand-in (stubs/), puts the jar in run/plugins/ and starts the
# stand-in in run/, its console on this terminal.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mkdir -p run/plugins
cp target/DirectBans.jar run/plugins/
cd run
exec java -cp "../target/stand-in:$(cat ../target/stand-in.classpath)" proxy.StandInProxy
