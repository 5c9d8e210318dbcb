#!/bin/sh
# Builds the game and starts it in run/, its working folder (config.txt and the string tables come from dist/).
set -e
cd "$(dirname "$0")"
# no desktop: the window opens under Xvfb, and OpenAL plays to its null device
if [ -z "$DISPLAY" ]; then ALSOFT_DRIVERS=${ALSOFT_DRIVERS:-null} exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"; fi
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
mkdir -p run/natives
[ -f run/config.txt ] || cp dist/config.txt run/
cp dist/*.tsv run/ 2>/dev/null || true
# LWJGL looks for libopenal.so, Debian's libopenal1 holds libopenal.so.1
ln -sf "$(/sbin/ldconfig -p | awk '/libopenal\.so\.1 /{print $NF; exit}')" run/natives/libopenal.so
cd run
exec java -Dfile.encoding=UTF-8 --add-exports java.desktop/com.sun.media.sound=ALL-UNNAMED -Djava.library.path=/usr/lib/jni:natives \
  -cp ../target/classes:"$(cat ../target/cp.txt)" com.fenletec.game.GameMain "$@"
