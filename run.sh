#!/usr/bin/env bash
# Starts the MIDlet CGame in MicroEmulator with the game files of a folder:
#   ./run.sh GAME_DIR            headless
#   ./run.sh GAME_DIR --window   in MicroEmulator's window (needs a display, e.g. xvfb-run)
set -euo pipefail
game=$(cd "${1:-.}" && pwd)
cd "$(dirname "$0")"
[ -f target/cp.txt ] && [ -d target/classes ] || mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt
main=org.microemu.app.Headless
[ "${2:-}" = "--window" ] && main=org.microemu.app.Main
exec java -cp "target/classes:$(cat target/cp.txt)" "$main" --appclasspath "$game" CGame
