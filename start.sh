#!/usr/bin/env bash
# Builds the stand-in host (stubs/) and the mod, then starts the stand-in server in run/; console lines are read from standard input.
set -e
cd "$(dirname "$0")"
mvn -q -f stubs/pom.xml install -DskipTests
mvn -q package -DskipTests
mkdir -p run
cd run
exec java -Xshare:off -Djava.system.class.loader=net.neoforged.fml.startup.StandinClassLoader \
    -Dorg.slf4j.simpleLogger.logFile=System.out -Dorg.slf4j.simpleLogger.showThreadName=false \
    -cp "../target/classes:$(cat ../target/classpath.txt)" net.minecraft.server.Main
