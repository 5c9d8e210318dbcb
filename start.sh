#!/bin/sh
# Builds the game and starts it in run/, its working folder (config.txt and the string tables come from dist/).
set -e
cd "$(dirname "$0")"
if [ -z "$DISPLAY" ]; then exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"; fi
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
mkdir -p run
[ -f run/config.txt ] || cp dist/config.txt run/ 2>/dev/null || true
cp dist/*.tsv run/ 2>/dev/null || true
cd run
exec java --add-exports java.desktop/com.sun.media.sound=ALL-UNNAMED -Djava.library.path=/usr/lib/jni \
  -cp ../target/classes:"$(cat ../target/cp.txt)" com.fenletec.game.GameMain
