#!/usr/bin/env bash
# Builds the game and starts it in the MicroEmulator window (needs a display: DISPLAY, or Xvfb).
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main game.CMIDlet
